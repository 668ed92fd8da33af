/*
 * Compose screens for the app's home and install flows, all driven by the single
 * `InstallerUiState` that `InstallerViewModel.state` emits. `HomeScreen` shows the TV step and,
 * once a TV has an IP, two action cards that hand navigation back to the caller. `InstallScreen`
 * stacks three timeline steps, whose colours come from `step1State`, `step2State` and
 * `step3State`, above a details log, with a fixed install bar at the bottom. A confirmation dialog
 * sits between the bar and `viewModel.install(true)` when a replace is needed. A full-screen
 * Samsung login is overlaid while `state.showLogin` is true, and its callbacks feed the token,
 * cancel or error back into the view model.
 */
package com.example.tizenxupertvinstaller.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.tizenxupertvinstaller.R
import com.example.tizenxupertvinstaller.ui.components.PrimaryPillButton
import com.example.tizenxupertvinstaller.ui.components.StepState
import com.example.tizenxupertvinstaller.ui.components.TimelineStep
import com.example.tizenxupertvinstaller.ui.login.SamsungLoginScreen
import com.example.tizenxupertvinstaller.ui.theme.bgMain
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.colorTizen
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

/**
 * Pantalla de inicio ("Principal"): logo + nombre de la app y DOS tarjetas grandes:
 * "Instalar" (lleva a la pantalla de instalación) y "Control remoto" (lleva al mando).
 * Solo se muestran una vez que el televisor Samsung quedó elegido en la pantalla
 * principal; si aún no hay TV seleccionado, no se ofrece ninguna acción.
 */
@Composable
fun HomeScreen(
    viewModel: InstallerViewModel,
    onInstall: () -> Unit,
    onRemote: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `collectAsStateWithLifecycle` re-reads the view model's state on each emission, but only
    // while the lifecycle is at least STARTED, so nothing is collected while the screen is in the
    // background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(
        modifier = modifier.fillMaxSize().background(bgMain).imePadding(),
    ) {
        Header()
        // `weight(1f)` gives this column all the height left under `Header`, so only this part
        // scrolls while the header stays put.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // El paso del TV se ve aquí también.
            TvStep(state, viewModel, forInstall = false)

            // Until a TV is selected (`selectedIp` is null), the home screen shows only the TV
            // step and offers no action cards.
            if (state.selectedIp != null) {
                Text(
                    text = "¿Qué quieres hacer?",
                    color = textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // `IntrinsicSize.Min` combined with `fillMaxHeight` on each card makes both cards
                // as tall as the taller one. This matters when, for example, the install subtitle
                // wraps to two lines and the remote one does not.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The subtitle follows `state.check`. `Ready` with an installed app and
                    // version "1.2" reads "Instalada · v1.2", `Ready` without it reads "Aún no
                    // instalada", and `Blocked` names the missing TV setting. Any other check
                    // state falls to "Comprobando…".
                    OptionCard(
                        title = "Instalar",
                        subtitle = when (val c = state.check) {
                            is TvCheck.Ready -> if (c.installed != null) "Instalada · v${c.installed.version}" else "Aún no instalada"
                            is TvCheck.Blocked -> "Falta un ajuste en el televisor"
                            else -> "Comprobando…"
                        },
                        icon = { InstallIcon() },
                        onClick = onInstall,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    OptionCard(
                        title = "Control remoto",
                        subtitle = "Maneja el televisor desde aquí",
                        icon = { RemoteIcon() },
                        onClick = onRemote,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/** Tarjeta grande de acción: ícono arriba, título en negrita, subtítulo debajo; todo centrado. */
@Composable
private fun OptionCard(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // One shape is shared by `clip` and `border` so the background, the ripple and the outline all
    // follow the same 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // `clip` comes before `background` and `clickable` so the ripple stays inside the rounded
    // corners. `padding` is applied after `clickable`, so the whole padded card, not just its
    // content, is tappable.
    Column(
        modifier = modifier
            .clip(shape)
            .background(bgSurface)
            .border(1.dp, borderSubtle, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon()
        Text(
            text = title,
            color = textMain,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}

/**
 * The drawing uses fractions of the canvas width `s`, so it scales with the 44dp size. The stroke
 * is 7% of `s`, about 3dp at 44dp, with rounded caps and joins.
 */
@Composable
internal fun InstallIcon() {
    // Caja con flecha hacia abajo (instalar).
    Canvas(modifier = Modifier.size(44.dp)) {
        val s = size.width
        val stroke = Stroke(width = s * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val color = IconStroke
        val path = Path().apply {
            // Flecha entrando a la caja.
            moveTo(s * 0.5f, s * 0.12f); lineTo(s * 0.5f, s * 0.6f)
            // The chevron tip sits at y 0.62, just below the shaft's end at 0.6, so the rounded
            // caps overlap and no gap shows between shaft and arrowhead.
            moveTo(s * 0.3f, s * 0.42f); lineTo(s * 0.5f, s * 0.62f); lineTo(s * 0.7f, s * 0.42f)
            // Caja abierta por arriba (en U).
            moveTo(s * 0.14f, s * 0.64f); lineTo(s * 0.14f, s * 0.86f)
            // This draws the bottom and right side of the open box, starting from the left side's
            // lower end at (0.14, 0.86). The top stays open so the arrow appears to enter it.
            lineTo(s * 0.86f, s * 0.86f); lineTo(s * 0.86f, s * 0.64f)
        }
        drawPath(path, color = color, style = stroke)
    }
}

/**
 * The remote silhouette uses the same width-relative coordinates and the same white colour as
 * `InstallIcon`, so both cards' icons match in scale.
 */
@Composable
internal fun RemoteIcon() {
    // Silueta de control remoto.
    Canvas(modifier = Modifier.size(44.dp)) {
        val s = size.width
        val color = IconStroke
        // The body is 40% wide and 88% tall, centred on both axes: 0.30 + 0.40/2 = 0.5 and 0.06 +
        // 0.88/2 = 0.5.
        drawRoundRect(
            color = color,
            topLeft = Offset(s * 0.30f, s * 0.06f),
            size = Size(s * 0.40f, s * 0.88f),
            cornerRadius = CornerRadius(s * 0.12f),
            style = Stroke(width = s * 0.07f),
        )
        // Botón principal + puntos.
        drawCircle(color = color, radius = s * 0.09f, center = Offset(s * 0.5f, s * 0.32f), style = Stroke(width = s * 0.07f * 0.8f))
        // The three small dots pass no style, so they are drawn filled. They form a triangle below
        // the outlined main button, two at y 0.60 and one at 0.75.
        drawCircle(color = color, radius = s * 0.035f, center = Offset(s * 0.43f, s * 0.60f))
        drawCircle(color = color, radius = s * 0.035f, center = Offset(s * 0.57f, s * 0.60f))
        drawCircle(color = color, radius = s * 0.035f, center = Offset(s * 0.50f, s * 0.75f))
    }
}

/**
 * This is the single colour for both icons' strokes and fills, so changing it recolours both
 * cards.
 */
private val IconStroke = Color.White

/**
 * Pantalla de instalación: una barra de atrás con el título, el flujo en pasos y, más
 * abajo, una sección con todo lo que hace la instalación.
 */
@Composable
fun InstallScreen(
    viewModel: InstallerViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A `Box` is used so the login screen, declared after the column, is drawn on top of the whole
    // install UI instead of being laid out below it.
    Box(modifier = modifier.fillMaxSize().background(bgMain)) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            BackHeader(title = "Instalar TizenXuper TV", onBack = onBack)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 24.dp),
            ) {
                // Paso 1: el televisor.
                TimelineStep(1, "Televisor", step1State(state), isLast = false) {
                    TvStep(state, viewModel)
                }
                // Paso 2: abrir sesión en la cuenta Samsung.
                TimelineStep(2, "Cuenta Samsung", step2State(state), isLast = false) {
                    AccountStep(state, viewModel)
                }
                // Paso 3: instalar.
                TimelineStep(3, "Instalar", step3State(state), isLast = true) {
                    InstallStep(state, onBetaChange = SetBetaReference(viewModel)::invoke)
                }
                // Qué hace la instalación, en texto.
                DetailsPanel(state.log)
            }
            // La barra inferior se queda fija, sin importar qué tan largo sea el contenido de arriba.
            // Si hay que reemplazar la apk instalada, se pide confirmación antes de instalar.
            var confirmReplace by rememberSaveable { mutableStateOf(false) }
            // The bar sits outside the scrolling column, so it stays visible. If the install state
            // is `NeedsReplace`, tapping only opens the confirmation dialog; otherwise it calls
            // `install()` directly.
            InstallBar(
                state = state,
                onInstall = { if (state.install is InstallState.NeedsReplace) confirmReplace = true else viewModel.install() },
            )
            // `confirmReplace` is held with `rememberSaveable`, so an open dialog survives a
            // configuration change such as rotation.
            if (confirmReplace) {
                // Dismissing and "Cancelar" only close the dialog. Only the confirm button calls
                // `install(true)`, and it clears the flag first so the dialog does not reappear.
                AlertDialog(
                    onDismissRequest = { confirmReplace = false },
                    confirmButton = {
                        TextButton(onClick = { confirmReplace = false; viewModel.install(true) }) { Text("Desinstalar e instalar") }
                    },
                    dismissButton = { TextButton(onClick = { confirmReplace = false }) { Text("Cancelar") } },
                    title = { Text("¿Reemplazar TizenXuper TV?") },
                    text = { Text("Ya está instalada en este TV. Se va a desinstalar y a volver a instalar la versión nueva.") },
                    containerColor = bgSurface,
                )
            }
        }
        // Inicio de sesión en la cuenta Samsung, dentro de la app.
        if (state.showLogin) {
            // The login callbacks go straight to the view model. The token, the cancel and the
            // error each update state there, which is what controls `showLogin` and hides this
            // overlay.
            SamsungLoginScreen(
                onToken = viewModel::onLoginToken,
                onCancel = viewModel::cancelLogin,
                onError = viewModel::onLoginError,
            )
        }
    }
}

// El estado visual de cada bloque del flujo.
private fun step1State(state: InstallerUiState): StepState = when {
    // Order matters here. A check that is `Ready` or `Blocked` decides the state before `noWifi`
    // is looked at, so `Ready` with `noWifi` true still shows Done.
    state.check is TvCheck.Ready -> StepState.Done
    state.check is TvCheck.Blocked -> StepState.Error
    state.noWifi -> StepState.Error
    else -> StepState.Active
}

/**
 * A `Locked` account shows as pending (not yet reachable). Any account state other than `Locked`,
 * `Ready` or `Failed` counts as the active step.
 */
private fun step2State(state: InstallerUiState): StepState = when (state.account) {
    AccountState.Locked -> StepState.Pending
    is AccountState.Ready -> StepState.Done
    is AccountState.Failed -> StepState.Error
    else -> StepState.Active
}

/**
 * This `when` has no `else` branch, so the compiler requires every `InstallState` case. A new case
 * must be mapped here before the code builds.
 */
private fun step3State(state: InstallerUiState): StepState = when (state.install) {
    is InstallState.Done -> StepState.Done
    is InstallState.Failed -> StepState.Error
    is InstallState.Running -> StepState.Active
    // Si ya hay que quitar la apk anterior, el paso está en acción.
    InstallState.NeedsReplace -> StepState.Active
    // An idle install shows as active only when `canInstall` is true; otherwise the step waits as
    // pending.
    InstallState.Idle -> if (state.canInstall) StepState.Active else StepState.Pending
}

/** Barra superior con botón "Atrás" y título. */
@Composable
fun BackHeader(title: String, onBack: () -> Unit, subtitle: String? = null) {
    // `subtitle` defaults to null, so callers that pass only a title get a single-line header.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a 44dp circular tap target. It is clipped before `clickable` so the ripple stays
        // round.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Text("‹", color = textMain, fontSize = 30.sp)
        }
        Column(modifier = Modifier.padding(start = 4.dp)) {
            Text(title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) {
                Text(subtitle, color = textMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun Header() {
    // `statusBarsPadding` keeps the logo and title below the system status bar, since the screen
    // background extends edge to edge.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.logo_3d),
            contentDescription = "Logo de TizenXuper",
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)),
        )
        Column {
            // "TizenXuper" con el color del texto y "TV" con el color de Tizen.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("TizenXuper", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("TV", color = colorTizen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Text("Instala y controla tu Samsung Smart TV", color = textMuted, fontSize = 12.sp)
        }
    }
}

/** Barra inferior con el botón principal de instalar y, si lo hay, un aviso encima. */
@Composable
private fun InstallBar(state: InstallerUiState, onInstall: () -> Unit) {
    // The bar paints its own `bgMain` background and applies `navigationBarsPadding`, so the
    // button stays clear of the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgMain)
            .border(1.dp, borderSubtle, RoundedCornerShape(0.dp))
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The hint line appears only when `installHint` is non-null, and it sits above the button.
        state.installHint?.let { hint ->
            Text(hint, color = textDim, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        // The label is chosen in a fixed order. `installing` wins, so a running install reads
        // "Instalando…" whatever else is set. Then come `Done` and `NeedsReplace`, then a `Ready`
        // check that distinguishes reinstall from first install. Whether the button is enabled
        // depends only on `canInstall`, not on the label.
        PrimaryPillButton(
            text = when {
                state.installing -> "Instalando…"
                state.install is InstallState.Done -> "Instalar de nuevo"
                state.install is InstallState.NeedsReplace -> "Desinstalar e instalar"
                state.check is TvCheck.Ready ->
                    if (state.check.installed != null) "Reinstalar TizenXuper TV" else "Instalar TizenXuper TV"
                else -> "Instalar TizenXuper TV"
            },
            enabled = state.canInstall,
            onClick = onInstall,
        )
    }
}
