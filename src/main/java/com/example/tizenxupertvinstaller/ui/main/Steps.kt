/*
 * Builds the Compose UI for the installer's steps from one InstallerUiState snapshot: choosing a
 * TV, the account certificate, the install itself, and a log terminal. TvStep works out its
 * labels, messages, info rows and buttons from the state plus three saveable local flags. It draws
 * them through TvMockup and sends user actions back as InstallerViewModel calls such as scan,
 * stopScan, select, connectManual and recheck. AccountStep and InstallStep turn the sealed account
 * and install states into cards; InstallStep only reports beta toggles through its callback.
 * DetailsPanel lists the log lines, colours each one by keyword and can copy them all to the
 * clipboard.
 */
package com.example.tizenxupertvinstaller.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.tizenxupertvinstaller.discovery.TvInfo
import com.example.tizenxupertvinstaller.readiness.TvProblem
import com.example.tizenxupertvinstaller.readiness.text
import com.example.tizenxupertvinstaller.ui.components.BodyText
import com.example.tizenxupertvinstaller.ui.components.NotificationCard
import com.example.tizenxupertvinstaller.ui.components.SecondaryPillButton
import com.example.tizenxupertvinstaller.ui.components.SpinnerText
import com.example.tizenxupertvinstaller.ui.components.StatusDot
import com.example.tizenxupertvinstaller.ui.components.SurfaceCard
import com.example.tizenxupertvinstaller.ui.components.TvMockup
import com.example.tizenxupertvinstaller.ui.components.TvScreenMessage
import com.example.tizenxupertvinstaller.ui.components.TvScreenRow
import com.example.tizenxupertvinstaller.ui.theme.bgCode
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.borderStrong
import com.example.tizenxupertvinstaller.ui.theme.colorBad
import com.example.tizenxupertvinstaller.ui.theme.colorOk
import com.example.tizenxupertvinstaller.ui.theme.colorTizen
import com.example.tizenxupertvinstaller.ui.theme.colorWarn
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

import kotlinx.coroutines.delay

@Composable
fun TvStep(state: InstallerUiState, viewModel: InstallerViewModel, forInstall: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no Wi-Fi the step shows only the problem and a rescan button. return@Column leaves
        // the Column lambda early, so in that case none of the selection state or the mockup below
        // is composed.
        if (state.noWifi) {
            ProblemBlock(TvProblem.NoWifi)
            SecondaryPillButton("Buscar de nuevo", viewModel::scan, Modifier.fillMaxWidth())
            return@Column
        }

        // These three are saveable, so an open manual entry, its text and a "change TV" request
        // survive recreation. invalidIp is plain remember, so the red error state clears
        // instead.
        var changingTv by rememberSaveable { mutableStateOf(false) }
        var manualEntry by rememberSaveable { mutableStateOf(false) }
        var ipText by rememberSaveable { mutableStateOf("") }
        var invalidIp by remember { mutableStateOf(false) }
        // A local function, so the Conectar pill and the keyboard's Go action share one submit
        // path; both pass it as ::connectManual.
        fun connectManual() {
            // invalidIp is the negation of connectManual's result. Only when the call returns
            // true are the field, its text and the change-TV flag cleared; on false the text stays
            // for correcting.
            invalidIp = !viewModel.connectManual(ipText.trim())
            if (!invalidIp) {
                manualEntry = false
                changingTv = false
                ipText = ""
            }
        }

        // selected is null when no IP is selected, and also when the selected IP is not in the
        // current tvs list. Either case puts the step back into choosing mode.
        val selected = state.tvs.find { it.ip == state.selectedIp }
        // changingTv is what "Cambiar TV" sets. It reopens the list while keeping the
        // current selection, so choosing is true even with a selected TV.
        val choosing = !manualEntry && (selected == null || changingTv)

        // Pairs the status text with its colour. The branches are tried in order, so manual entry
        // beats choosing, and choosing beats any check result. Example: choosing, not scanning,
        // two TVs found gives "Elige uno". Once a TV is chosen, a Blocked check reads "Revisar" in
        // red only when forInstall is true, and "Conectado" in green otherwise. Idle and Checking
        // both fall to the else branch.
        val pillLabel = when {
            manualEntry -> "IP manual" to colorTizen
            choosing && state.scanning -> "Buscando" to colorTizen
            choosing && state.tvs.isNotEmpty() -> "Elige uno" to colorTizen
            choosing -> "Sin televisor" to textDim
            state.check is TvCheck.Ready -> "En línea" to colorOk
            forInstall && state.check is TvCheck.Blocked -> "Revisar" to colorBad
            !forInstall && state.check is TvCheck.Blocked -> "Conectado" to colorOk
            else -> "Comprobando" to colorTizen
        }

        // Selection needs a match in tvs, so choosing with an empty list always leaves selected
        // null and lands on the generic fallback title.
        val title = when {
            manualEntry -> "Escribe la IP del televisor"
            choosing && state.tvs.isNotEmpty() -> "Elige tu televisor"
            selected != null -> selected.title
            else -> "Televisor Samsung"
        }
        // While choosing or typing, the subtitle shows this phone's IP, or nothing when localIp is
        // null. With a TV selected, it shows the TV's IP when an install is blocked. Otherwise it
        // shows the name only when it differs from the title, so the same text never appears
        // twice.
        val detail = when {
            manualEntry || choosing -> state.localIp?.let { "Este teléfono · $it" }
            selected != null -> if (forInstall && (state.check is TvCheck.Blocked)) selected.ip
                else selected.name?.takeIf { it != selected.title }
            else -> null
        }

        // The buttons depend on the same mode order as the pill. PillRows lays them out two per
        // row, so a single action fills the width and a pair shares it.
        val pillActions = buildList {
            if (manualEntry) {
                // Cancel also clears invalidIp, so reopening the field does not start in the
                // error state.
                add(PillAction("Cancelar", { manualEntry = false; invalidIp = false }))
                // Conectar stays disabled while an install runs or while the field is blank.
                // Whitespace-only text counts as blank, which matches the trim() in connectManual.
                add(PillAction("Conectar", ::connectManual, enabled = !state.installing && ipText.isNotBlank()))
            } else if (choosing && state.scanning) {
                // Switching to manual entry during a scan stops the scan first. Outside a scan,
                // only the flag is set.
                add(PillAction("Escribir IP", { viewModel.stopScan(); manualEntry = true }))
            } else if (choosing && changingTv) {
                add(PillAction("Cancelar", { changingTv = false }))
                add(PillAction("Escribir IP", { manualEntry = true }))
            } else if (choosing) {
                add(PillAction("Buscar", viewModel::scan, enabled = !state.installing))
                add(PillAction("Escribir IP", { manualEntry = true }))
            } else {
                // Comprobar is offered only while an install is blocked. Cambiar TV appears in
                // both branches and is disabled while state.installing is true.
                if (forInstall && state.check is TvCheck.Blocked) {
                    add(PillAction("Comprobar", viewModel::recheck))
                    add(PillAction("Cambiar TV", { changingTv = true }, enabled = !state.installing))
                } else add(PillAction("Cambiar TV", { changingTv = true }, enabled = !state.installing))
            }
        }

        // The message on the mock screen, also first match wins. While scanning, an empty list
        // shows the initial search text, and a list with results shows the "more TVs" text.
        val tvMessage = when {
            manualEntry -> null
            choosing && state.scanning && state.tvs.isEmpty() -> TvScreenMessage("Buscando televisores en tu red Wi-Fi…", busy = true)
            choosing && state.scanning -> TvScreenMessage("Buscando más televisores…", busy = true)
            choosing && state.tvs.isNotEmpty() -> TvScreenMessage("Toca tu televisor.")
            // When the scan has finished with no TVs and the phone's IP starts with 10.0.2., a
            // prompt to type the IP replaces the generic not-found message. A null localIp fails
            // the == true test and falls through to the next branch.
            choosing && state.scanDone && state.localIp?.startsWith("10.0.2.") == true ->
                TvScreenMessage("En este dispositivo no se puede buscar en la red. Escribe la IP del televisor.",
                    title = "Escribe la IP del televisor", color = colorTizen)
            choosing && state.scanDone ->
                TvScreenMessage("Revisa que esté encendido, en esta misma red Wi-Fi y con el Modo desarrollador activado, o escribe su IP a mano.",
                    title = "No encontramos ningún televisor", color = colorBad)
            // Choosing before any scan has finished shows no message. Checking below is compared
            // by value, as TvCard also does, while Ready and Blocked are matched by type.
            choosing -> null
            state.check == TvCheck.Checking -> TvScreenMessage("Comprobando el televisor…", busy = true)
            // The problem text depends on the phone's IP, which is passed along.
            forInstall && state.check is TvCheck.Blocked -> state.check.problem.text(state.localIp).let { t ->
                TvScreenMessage(t.body, title = t.title, color = colorBad, steps = t.steps)
            }
            else -> null
        }
        // Solo al instalar se muestran el modo desarrollador y la Host PC IP; si la
        // instalación está bloqueada, el mensaje del problema sustituye a las filas.
        val info = selected?.takeIf { forInstall }
        // Rows appear only for a settled selection. When choosing, typing, or when an install is
        // blocked, the list is empty, so the problem message stands alone on the screen.
        val rows = if (selected == null || choosing || manualEntry || (forInstall && state.check is TvCheck.Blocked)) {
            emptyList()
        } else buildList {
            add(TvScreenRow("IP del TV", selected.ip))
            // A developerMode of "1" reads as on in the OK colour, and any other non-null value
            // reads as off in red; null adds no row. info is null when forInstall is false, so
            // both this row and the Host PC IP row are skipped outside the install flow.
            val dev = info?.developerMode
            if (dev != null) add(TvScreenRow("Modo desarrollador", if (dev == "1") "Activado" else "Desactivado",
                valueColor = if (dev == "1") colorOk else colorBad))
            val hostIp = info?.developerIp
            // Host PC IP is green when it equals this phone's IP and red when it differs while the
            // check is blocked; otherwise it gets no colour. A null localIp never counts as a
            // match.
            if (hostIp != null) add(TvScreenRow("Host PC IP", hostIp,
                valueColor = when {
                    hostIp == state.localIp -> colorOk           // ya está apuntado a este teléfono
                    state.check is TvCheck.Blocked -> colorBad   // bloqueado: apunta a otro (o a nada)
                    else -> null
                }))
            // The phone row falls back to "sin Wi-Fi" when localIp is null. After it, and only for
            // a Ready check, comes a row with the installed version or "No instalada".
            add(TvScreenRow("Este teléfono", state.localIp ?: "sin Wi-Fi"))
            (state.check as? TvCheck.Ready)?.let { ready ->
                add(TvScreenRow(
                    "TizenXuper TV",
                    ready.installed?.let { "Instalada · v${it.version}" } ?: "No instalada",
                    valueColor = if (ready.installed != null) colorOk else null,
                ))
            }
        }
        // Dentro de la tarjeta: el campo de IP manual o la lista de televisores para elegir.
        val content: (@Composable () -> Unit)? = if (manualEntry) {
            {
                ManualIpField(
                    ip = ipText,
                    onIpChange = { ipText = it; invalidIp = false },
                    invalid = invalidIp,
                    onSubmit = ::connectManual,
                    example = state.localIp?.let { "Ej. ${it.substringBeforeLast('.')}.20" },
                )
            }
        } else if (choosing && state.tvs.isNotEmpty()) {
            {
                // In choosing mode the card shows one TvCard per discovered TV, with the currently
                // selected one highlighted.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.tvs.forEach { tv ->
                        TvCard(tv, tv.ip == state.selectedIp, state.check) {
                            // Tapping any card ends change-TV mode. select is called only for a
                            // different IP, so tapping the current TV just closes the list without
                            // selecting it again.
                            changingTv = false
                            if (tv.ip != state.selectedIp) viewModel.select(tv.ip)
                        }
                    }
                }
            }
        } else null
        // Every value worked out above is handed to TvMockup in one call. The action pills are
        // passed as a composable slot so TvMockup decides where they sit.
        TvMockup(
            title = title,
            rows = rows,
            status = pillLabel.first,
            statusColor = pillLabel.second,
            message = tvMessage,
            subtitle = detail,
            content = content,
            actions = { PillRows(pillActions) },
        )
    }
}

@Composable
private fun TvCard(info: TvInfo, selected: Boolean, check: TvCheck, onClick: () -> Unit) {
    // The card is clipped before it is made clickable, so the press ripple stays inside the
    // rounded corners. The selected flag is passed on to SurfaceCard.
    SurfaceCard(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick), selected) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(info.title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(info.name?.takeIf { it != info.title }, info.ip).joinToString(" · "),
                color = textMuted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the selected card shows a status dot, because the check result belongs to the
            // selected TV alone. Idle draws nothing.
            if (selected) {
                when (check) {
                    is TvCheck.Ready -> StatusDot("Listo", colorOk)
                    is TvCheck.Blocked -> StatusDot("Revisar", colorBad)
                    TvCheck.Checking -> StatusDot("Comprobando", colorTizen)
                    TvCheck.Idle -> Unit
                }
            }
        }
    }
}

@Composable
private fun ProblemBlock(problem: TvProblem) {
    // Calls text() with no IP argument, unlike TvStep, which passes localIp. It shows only the
    // title and body, not any steps.
    val info = problem.text()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(info.title, color = colorBad, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        BodyText(info.body)
    }
}

/** Caja de IP manual con un ejemplo dentro del propio campo. */
@Composable
private fun ManualIpField(
    ip: String,
    onIpChange: (String) -> Unit,
    invalid: Boolean,
    onSubmit: () -> Unit,
    example: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field is single-line with a Go action on the keyboard, so the action key calls
        // onSubmit instead of adding a newline. isError turns the outline red while invalid is
        // true. When example is null, the placeholder falls back to a generic label.
        OutlinedTextField(
            value = ip,
            onValueChange = onIpChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            label = null,
            placeholder = { Text(example ?: "IP del televisor", fontSize = 13.sp) },
            isError = invalid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Go),
            // La tecla "Ir" del teclado hace lo mismo que la pastilla "Conectar".
            keyboardActions = KeyboardActions(onGo = { onSubmit() }),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textMain,
                unfocusedTextColor = textMain,
                cursorColor = colorTizen,
                focusedBorderColor = colorTizen,
                unfocusedBorderColor = borderStrong,
                focusedPlaceholderColor = textDim,
                unfocusedPlaceholderColor = textDim,
            ),
        )
        // The helper text doubles as the error message. While invalid it shows the IPv4 hint in
        // the error colour; otherwise it says where to find the IP on the TV.
        Text(
            if (invalid) {
                "Escribe una dirección IPv4 válida, por ejemplo 192.168.1.20."
            } else {
                "La IP está en el televisor: Configuración › General › Red › Estado de la red."
            },
            color = if (invalid) colorBad else textDim,
            fontSize = 11.sp,
        )
    }
}

/** Pastillas en filas de dos; si una queda sola ocupa todo el ancho. */
@Composable
private fun PillRows(actions: List<PillAction>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) splits three actions into [a, b] and [c]. The lone c gets the full width, and
        // the pair shares the row evenly through weight(1f).
        actions.chunked(2).forEach { row ->
            if (row.size == 1) {
                SecondaryPillButton(row[0].label, row[0].onClick, Modifier.fillMaxWidth(), row[0].enabled)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    row.forEach {
                        SecondaryPillButton(it.label, it.onClick, Modifier.weight(1f), it.enabled)
                    }
                }
            }
        }
    }
}

@Composable
fun AccountStep(state: InstallerUiState, viewModel: InstallerViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each AccountState maps to one block. Locked only shows a hint, Working shows its message
        // next to a spinner, and both NeedsLogin and Failed offer startLogin. In Ready, the detail
        // line is left out when the email is blank.
        when (val account = state.account) {
            AccountState.Locked -> BodyText("Disponible cuando el televisor esté listo.", color = textDim)

            AccountState.NeedsLogin -> {
                BodyText("Cada televisor necesita su propio certificado de Samsung. Inicia sesión una vez para crearlo; tu contraseña se escribe en la página de Samsung y nunca llega a esta app.")
                NotificationCard(
                    letter = "@",
                    title = "Entra con tu correo y contraseña",
                    detail = "Escribe el correo de tu cuenta Samsung y su contraseña. No uses «Continuar con Google»: Google no deja iniciar sesión dentro de otra app. Si creaste la cuenta con Google, en la página de Samsung toca «¿Olvidaste tu contraseña?» con ese mismo correo para crear una.",
                    tone = colorTizen,
                )
                // Starts the login flow in the view model. The Failed branch below reuses the same
                // call for its retry button.
                SecondaryPillButton("Iniciar sesión con Samsung", viewModel::startLogin, Modifier.fillMaxWidth())
            }

            is AccountState.Working -> SpinnerText(account.message)

            is AccountState.Ready -> NotificationCard(
                letter = "✓",
                title = "Certificado listo para este televisor",
                detail = account.email.takeIf { it.isNotBlank() }?.let { "Cuenta Samsung · $it" },
                tone = colorOk,
            )

            is AccountState.Failed -> {
                NotificationCard(
                    letter = "!",
                    title = "No se pudo crear el certificado",
                    detail = account.message,
                    tone = colorBad,
                )
                SecondaryPillButton("Iniciar sesión de nuevo", viewModel::startLogin, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
fun InstallStep(state: InstallerUiState, onBetaChange: (Boolean) -> Unit = {}) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole row toggles beta, not only the switch, and both are disabled while installing.
        // The row flips the current state.beta, while the Switch passes its own new value.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.installing) { onBetaChange(!state.beta) },
        ) {
            // Weighted so the text takes the remaining width and the Switch keeps its natural size
            // at the end of the row.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Versión beta", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (state.beta) "Se instalará la versión de prueba más reciente. Puede tener fallos."
                    else "Para el grupo Beta de Telegram: versiones de prueba.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
            Switch(checked = state.beta, onCheckedChange = onBetaChange, enabled = !state.installing)
        }

        val installedPackage = (state.check as? TvCheck.Ready)?.installed
        // The already-installed notice shows only when the check is Ready with an installed
        // package and no install has started. It disappears once the install is Running or has a
        // result.
        if (installedPackage != null
            && state.install is InstallState.Idle
        ) {
            // A blank installDate drops the date clause entirely. Otherwise only the part before
            // the first space is kept, so "A B" shows as "A".
            NotificationCard(
                letter = "i",
                title = "TizenXuper TV ya está instalada",
                detail = "Paquete ${installedPackage.version}" +
                    (installedPackage.installDate.takeIf { it.isNotBlank() }
                        ?.let { ", instalado el ${it.substringBefore(' ')}" }.orEmpty()) +
                    ". La app se actualiza sola: solo reinstala si algo falla.",
                tone = colorTizen,
            )
        }

        // The install state picks the body below the toggle. In Idle, the description text is
        // dimmed when state.canInstall is false.
        when (val install = state.install) {
            InstallState.Idle -> BodyText(
                "Descarga la última versión de TizenXuper TV desde GitHub, la firma para este televisor y la instala.",
                color = if (state.canInstall) textMuted else textDim,
            )

            is InstallState.Running -> {
                Text(install.message, color = textMain, fontSize = 14.sp)
                // A null progress shows an indeterminate bar. Otherwise the bar reads the value
                // through a lambda, which is the form this LinearProgressIndicator overload takes.
                if (install.progress != null) {
                    LinearProgressIndicator(
                        progress = { install.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = textMain,
                        trackColor = borderStrong,
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = textMain,
                        trackColor = borderStrong,
                    )
                }
            }

            is InstallState.Done -> NotificationCard(
                letter = "✓",
                title = "TizenXuper TV ${install.version} instalada",
                detail = "La app se abrió en tu televisor. También la encontrarás en Apps.",
                tone = colorOk,
            )

            is InstallState.Failed -> NotificationCard(
                letter = "!",
                title = "No se pudo instalar",
                detail = install.message,
                tone = colorBad,
            )

            is InstallState.NeedsReplace -> {
                // NeedsReplace only shows a warning here. This function offers no button for it,
                // and its only callback is onBetaChange.
                NotificationCard(
                    letter = "!",
                    title = "Ya está instalada con otro certificado",
                    detail = "Pasa si la instalaste antes con Apps2Samsung u otro equipo. " +
                        "Para instalarla con este hay que desinstalarla primero, y se borran " +
                        "sus datos en ese televisor: la sesión de Telegram, los perfiles y los " +
                        "favoritos. Si ya la usas, no hace falta: se actualiza sola.",
                    tone = colorWarn,
                )
            }
        }
    }
}

/** Terminal con el registro y un botón para copiarlo. */
@Composable
fun DetailsPanel(log: List<String>) {
    val clipboard = LocalClipboardManager.current
    // copied is plain remember, so the label also resets to "Copiar" whenever the panel leaves
    // composition.
    var copied by remember { mutableStateOf(false) }
    // El "Copiado" del botón vuelve solo a "Copiar" a los 1,5 segundos.
    LaunchedEffect(copied) { if (copied) { delay(1500); copied = false } }
    // The outer frame clips first and then draws the background and border with the same 12 dp
    // shape, so the corners match.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 28.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bgCode)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(bgSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Three decorative coloured dots in the title bar, followed by a centred "Terminal"
            // label that takes the spare width.
            Box(Modifier.size(9.dp).clip(CircleShape).background(colorBad))
            Box(Modifier.size(9.dp).clip(CircleShape).background(colorWarn))
            Box(Modifier.size(9.dp).clip(CircleShape).background(colorOk))
            Text("Terminal", color = textDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            // The copy control is disabled while the log is empty. Copying joins the lines with
            // newlines and sets copied, which starts the LaunchedEffect reset. A second copy
            // before the reset does not restart the delay, because copied is already true and the
            // effect key does not change.
            Text(
                if (copied) "Copiado" else "Copiar",
                color = if (copied) colorOk else colorTizen,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(enabled = log.isNotEmpty()) {
                        clipboard.setText(AnnotatedString(log.joinToString("\n")))
                        copied = true
                    }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // The log area grows from 120 dp up to 260 dp and scrolls past that. Padding comes after
        // verticalScroll, so it scrolls with the text.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp, max = 260.dp)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            // An empty log shows a waiting prompt instead of leaving the box blank.
            if (log.isEmpty()) {
                Text("$ esperando…", color = textDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // Each line is coloured by case-insensitive substring matching. Failure words are
            // checked first, so a line holding both "Error" and "listo" is red. A line with none
            // of the words is muted.
            log.forEach { line ->
                val tone = when {
                    line.contains("Error", true) || line.contains("rechaz", true) ||
                        line.contains("falló", true) || line.contains("no válida", true) -> colorBad
                    line.contains("listo", true) || line.contains("reutilizado", true) ||
                        line.contains("instalada", true) || line.contains("completed", true) -> colorOk
                    else -> textMuted
                }
                // Monospace text with a fixed 16 sp line height keeps the log lines evenly spaced.
                Text(line, color = tone, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
            }
        }
    }
}
