/*
 * Draws a phone-side TV remote: it reads the installer's TV list and selected IP, connects a
 * RemoteViewModel to that TV, and turns every touch on the drawn keys into a press on the model.
 * Each sending key is built on PressArea, which calls press with a key code when the finger goes
 * down and, for keys that repeat, keeps calling it while the finger stays down. The connection
 * status from the model decides whether keys are enabled and what the status chip and footer show.
 * Which extra panel is open, numbers or colours, is local saveable UI state, and the icons are
 * drawn directly on a Canvas.
 */
package com.example.tizenxupertvinstaller.ui.remote

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.tizenxupertvinstaller.R
import com.example.tizenxupertvinstaller.ui.components.SecondaryPillButton
import com.example.tizenxupertvinstaller.ui.components.Spinner
import com.example.tizenxupertvinstaller.ui.main.BackHeader
import com.example.tizenxupertvinstaller.ui.main.InstallerUiState
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import com.example.tizenxupertvinstaller.ui.theme.bgMain
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.borderStrong
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.colorBad
import com.example.tizenxupertvinstaller.ui.theme.colorOk
import com.example.tizenxupertvinstaller.ui.theme.colorWarn
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textFaint
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted
import com.example.tizenxupertvinstaller.ui.theme.tvTextPrimary
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Espera antes de empezar a repetir una tecla mantenida. */
private const val REPEAT_DELAY_MS = 450L

/** Intervalo de re-envío mientras se mantiene el dedo. */
private const val REPEAT_MS = 130L

/** Teclas de color del mando y su color. */
internal val COLOR_KEYS = listOf(
    "KEY_RED" to Color(0xFFE5484D),
    "KEY_GREEN" to Color(0xFF46A758),
    "KEY_YELLOW" to Color(0xFFF5D90A),
    "KEY_BLUE" to Color(0xFF3E63DD),
)

/** Panel desplegable del mando: ninguno, números o colores. */
private enum class Panel { None, Numbers, Colors }

/**
 * Entry composable; the installer model supplies the TV list and selection, and the remote model
 * supplies status, the last dropped key, and the press, connect and launch actions.
 */
@Composable
fun RemoteScreen(
    installer: InstallerViewModel,
    onBack: () -> Unit,
    vm: RemoteViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // three values below stop updating while the screen is in the background.
    val state by installer.state.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    val lastDrop by vm.lastDrop.collectAsStateWithLifecycle()
    // Falls back to the first known TV when nothing is selected; for example, with no selection
    // and TVs at ip1 and ip2 the remote targets ip1, and with an empty list it stays null.
    val selectedIp = state.selectedIp ?: state.tvs.firstOrNull()?.ip
    // Can be null even when selectedIp is set, if that IP is not in the list; the title then falls
    // back to "Televisor".
    val currentTv = state.tvs.firstOrNull { it.ip == selectedIp }
    val tvTitle = currentTv?.title ?: "Televisor"

    // Keyed on selectedIp, so a change of TV first runs the old onDispose (disconnect) and then
    // connects to the new IP; leaving the screen also disconnects, and a null IP connects to
    // nothing.
    DisposableEffect(selectedIp) { selectedIp?.let { vm.connect(it) }; onDispose { vm.disconnect() } }

    // Sin conexión las teclas se mantienen en su sitio y su contenido se atenúa.
    val active = status == RemoteStatus.Connected
    // Labels follow the same connected test as the keys, so icon colour and enabled state change
    // together.
    val labelTint = if (active) textMain else textDim
    // One shape is shared by clip and border so the outline matches the clipped corners.
    val frame = RoundedCornerShape(46.dp)
    // rememberSaveable keeps the open panel across configuration changes; an enum value can be
    // saved without a custom Saver.
    var panel by rememberSaveable { mutableStateOf(Panel.None) }

    // navigationBarsPadding keeps the footer above the system navigation bar.
    Column(Modifier.fillMaxSize().background(bgMain).navigationBarsPadding()) {
        // With an IP the subtitle is the TV title and the IP joined by a middle dot.
        BackHeader("Control remoto", onBack, if (selectedIp == null) "Sin televisor" else "$tvTitle · $selectedIp")

        // weight(1f) gives the scrolling body only the height left after the header and footer, so
        // the footer stays pinned while the card scrolls when an open panel makes it taller.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card is 300dp wide; with 22dp side padding each inner row has 256dp to spread
            // its keys across.
            Column(
                Modifier.width(300.dp).clip(frame).background(bgSurface).border(1.dp, borderSubtle, frame).padding(horizontal = 22.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fila superior: POWER a un extremo, chip de estado al otro.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Power uses a 50dp key instead of the 54dp default, and its icon is red only
                    // while connected.
                    RoundKey("KEY_POWER", active, vm, d = 50) { PowerIcon(if (active) colorBad else textDim) }
                    // The chip sits at the opposite end of the row because of SpaceBetween.
                    StatusChip(status)
                }

                // Fila de botones de panel: 123 (izq) y colores (der); cada uno abre o cierra su panel.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Tapping the open panel's key closes it, and tapping the other key switches
                    // panels, so at most one panel is open.
                    PanelKey(selected = panel == Panel.Numbers, onClick = {
                        panel = if (panel == Panel.Numbers) Panel.None else Panel.Numbers
                    }) { KeysInfoLabel() }
                    // Panel keys use plain clickable, not PressArea, so they send nothing to the
                    // TV and still work while disconnected.
                    PanelKey(selected = panel == Panel.Colors, onClick = {
                        panel = if (panel == Panel.Colors) Panel.None else Panel.Colors
                    }) { ColorsMiniSwatch() }
                }

                // Panel abierto entre los botones de panel y el D-pad.
                when (panel) {
                    // The number pad only enters composition while its panel is open.
                    Panel.Numbers -> NumberPad(active, vm)
                    // The four colour keys are spread across the 256dp row: 4 × 54dp leaves 40dp,
                    // split into three gaps.
                    Panel.Colors ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Each colour key has no content; its colour comes from the
                            // background, which turns to bgStepCircle while disconnected, and it
                            // sends once per press.
                            COLOR_KEYS.forEach { (code, color) ->
                                PressArea(
                                    code,
                                    enabled = active,
                                    vm = vm,
                                    repeatHold = false,
                                    modifier = Modifier.width(54.dp).height(40.dp).clip(RoundedCornerShape(20.dp)).background(if (active) color else bgStepCircle),
                                ) {}
                            }
                        }
                    // No panel: nothing is drawn between the panel keys and the D-pad.
                    Panel.None -> Unit
                }

                // The D-pad is always shown, whatever panel is open.
                DPad(active, vm)

                // Volver · Inicio · Play/Pause.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // These three keys send once per press, because RoundKey defaults repeatHold
                    // to false.
                    RoundKey("KEY_RETURN", active, vm) { BackIcon(labelTint) }
                    RoundKey("KEY_HOME", active, vm) { HomeIcon(labelTint) }
                    RoundKey("KEY_PLAY", active, vm) { PlayPauseIcon(labelTint) }
                }

                // Balancines Vol (+/−) y Ch (∧/∨); en el centro Mute.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Volume rocker; both halves repeat while held.
                    Rocker("KEY_VOLUP", "KEY_VOLDOWN", "+", "−", "VOL", active, vm)
                    // Mute sits between the two rockers and does not repeat.
                    RoundKey("KEY_MUTE", active, vm) { MuteIcon(labelTint) }
                    // Channel rocker built the same way as the volume one, with its own key codes
                    // and arrow labels.
                    Rocker("KEY_CHUP", "KEY_CHDOWN", "∧", "∨", "CH", active, vm)
                }
                // Rebobinar · Info · Avanzar; rebobinar y avanzar se repiten al mantenerlos.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Rewind and fast-forward repeat while held, so a long press keeps seeking.
                    RoundKey("KEY_REWIND", active, vm, repeatHold = true) { SeekIcon(labelTint, forward = false) }
                    // Info uses a text label instead of a drawn icon.
                    RoundKey("KEY_INFO", active, vm) { Text("Info", color = labelTint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    // Same SeekIcon drawer as rewind, with forward = true so it points right.
                    RoundKey("KEY_FF", active, vm, repeatHold = true) { SeekIcon(labelTint, forward = true) }
                }

                // Lanzar la app en el televisor.
                AppKey(selectedIp != null, vm::launchApp)
            }
        }

        // Pie: última tecla descartada + reconectar.
        Footer(status, lastDrop, selectedIp != null) { selectedIp?.let { vm.connect(it) } }
    }
}

// ── Botones ──────────────────────────────────────────────────────────────────────────────────────────────────────────────

/**
 * Superficie pulsable genérica: emite [code] al pulsar. Con [repeatHold], al mantener el dedo se repite [code].
 * El cuerpo pulsado se escala; [content] decide el aspecto estático.
 */
@Composable
internal fun PressArea(
    code: String,
    enabled: Boolean,
    vm: RemoteViewModel,
    repeatHold: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Interruptor de pulsación local: mientras está abajo, el cuerpo se escala (respuesta instantánea).
    var pressed by remember { mutableStateOf(false) }
    // The target is 0.88 only while pressed and enabled; the no-bounce, medium-stiffness spring
    // shrinks and restores the key without overshooting.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.88f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
        label = "remote-press",
    )

    // The graphics layer follows the caller's modifier in the chain, so the scale and the 0.4
    // alpha apply to what is drawn inside it.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.4f }
            .pointerInput(code, enabled, repeatHold, vm) {
                // A disabled key installs no gesture handling at all, so touches on it do nothing.
                if (!enabled) return@pointerInput
                // coroutineScope gives launch a parent tied to this gesture block, so the repeater
                // cannot outlive the pointer input.
                coroutineScope {
                    // onPress runs on touch down, so the first code goes out immediately rather
                    // than on release.
                    detectTapGestures(onPress = {
                        pressed = true
                        vm.press(code)
                        // Con repeatHold, repite el código mientras se retiene el dedo.
                        val repeater = if (repeatHold) {
                            // Timing for a held key: a hold of 800ms sends at 0 (above) and then
                            // at 450, 580 and 710ms, four presses in total, before release cancels
                            // the loop.
                            launch {
                                delay(REPEAT_DELAY_MS)
                                while (true) {
                                    vm.press(code)
                                    delay(REPEAT_MS)
                                }
                            }
                        } else {
                            null
                        }
                        try {
                            // tryAwaitRelease returns on release or cancellation; the finally
                            // block runs in both cases.
                            tryAwaitRelease()
                        } finally {
                            // Cancelling here stops the loop on release or when the gesture
                            // coroutine is cancelled; without it, presses would continue until the
                            // enclosing scope ended.
                            repeater?.cancel()
                            // Resetting pressed restores the scale to 1.
                            pressed = false
                        }
                    })
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Tecla redonda del mando de diámetro [d]: manda [code] y muestra [icon].
 * Con [repeatHold], mantenerla pulsada repite [code].
 */
@Composable
private fun RoundKey(
    code: String,
    enabled: Boolean,
    vm: RemoteViewModel,
    repeatHold: Boolean = false,
    d: Int = 54,
    icon: @Composable () -> Unit,
) {
    // The shadow appears only when enabled; the background is transparent when enabled and filled
    // with bgStepCircle when disabled, and clip comes before background so the fill is round.
    PressArea(
        code,
        enabled,
        vm,
        repeatHold,
        Modifier.size(d.dp).shadow(if (enabled) 2.dp else 0.dp, CircleShape).clip(CircleShape).background(if (enabled) Color.Transparent else bgStepCircle),
    ) { icon() }
}

/** Interruptor de los paneles (123 / colores): se ilumina con [primaryContainer] mientras su panel está abierto. */
@Composable
private fun PanelKey(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Fixed 54 × 40dp pill; clip comes before background so the highlight takes the rounded shape.
    Box(
        Modifier
            .height(40.dp)
            .width(54.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Contenido del botón del panel numérico. */
@Composable
private fun KeysInfoLabel() {
    // Static label; it does not dim with connection state, since the panel key works either way.
    Text("123", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/** Contenido del botón del panel de colores: un punto de cada tecla de color. */
@Composable
private fun ColorsMiniSwatch() {
    // Iterates COLOR_KEYS, so the swatch dots have the same colours and order as the colour panel.
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Only the colour is used; the key code is ignored here.
        COLOR_KEYS.forEach { (_, color) -> Box(Modifier.size(7.dp).clip(CircleShape).background(color)) }
    }
}

// Reads the panel currently held by the state.
private fun MutableState<Panel>.currentPanel() = value

/**
 * Maps each status to a dot colour and a label.
 */
@Composable
private fun StatusChip(status: RemoteStatus) {
    // This when covers every status, with Disconnected matched by type because it carries a
    // reason; the Kotlin compiler rejects it if a status is added and left out.
    val (color, label) = when (status) {
        RemoteStatus.NoTv -> textDim to "Sin televisor"
        RemoteStatus.Connecting -> textMuted to "Conectando…"
        RemoteStatus.AwaitingApproval -> colorWarn to "Esperando permiso"
        RemoteStatus.Connected -> colorOk to "Conectado"
        RemoteStatus.Denied -> colorBad to "Rechazado"
        is RemoteStatus.Disconnected -> colorBad to "Sin conexión"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // Both waiting states show a spinner instead of a coloured dot.
        if (status == RemoteStatus.Connecting || status == RemoteStatus.AwaitingApproval) {
            Spinner(Modifier.size(13.dp))
        } else {
            // Any other state shows an 8dp dot in the mapped colour.
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        }
        // Connected keeps the label muted and leaves the green to the dot; every other state
        // colours the label too.
        Text(
            label,
            color = if (status == RemoteStatus.Connected) textMuted else color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Bottom bar with a status note, a reconnect button and the last dropped key.
 */
@Composable
private fun Footer(status: RemoteStatus, lastDrop: String?, canRetry: Boolean, onRetry: () -> Unit) {
    // note is a colour and text pair, or null when the status needs no explanation.
    val note = when {
        status == RemoteStatus.AwaitingApproval ->
            colorWarn to "Acepta en el televisor la solicitud de «TizenXuper Control» (solo la primera vez)."
        status == RemoteStatus.Denied ->
            colorBad to "El televisor rechazó el control. Para permitirlo: Configuración › General › Administrador de dispositivos externos › Administrador de conexión de dispositivos › Lista de dispositivos."
        // The reason from the Disconnected status is shown as given, followed by a period.
        status is RemoteStatus.Disconnected -> colorBad to "No conectado: ${status.reason}."
        else -> null
    }
    // With no note and no dropped key the footer draws nothing and takes no height, as when
    // connected.
    if (note == null && lastDrop == null) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgSurface)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses first as the colour and second as the text.
        if (note != null) {
            Text(note.second, color = note.first, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // Reconnect appears only after a disconnect or denial, and only if there is an IP to
        // retry; onRetry reconnects to the same selectedIp.
        if ((status is RemoteStatus.Disconnected || status == RemoteStatus.Denied) && canRetry) {
            SecondaryPillButton("Reconectar", onClick = onRetry, modifier = Modifier.fillMaxWidth())
        }
        // The last dropped key text is shown dimmed and small, below any note.
        if (lastDrop != null) {
            Text(lastDrop, color = textDim, fontSize = 11.sp, lineHeight = 15.sp)
        }
    }
}

// A button-like key: a rounded, bordered, clickable row with a logo and the app name,
// which gives haptic feedback on click.
@Composable
private fun AppKey(enabled: Boolean, onClick: () -> Unit) {
    // The current View is needed to run haptic feedback.
    val view = LocalView.current
    val shape = RoundedCornerShape(26.dp)
    // The wrapped lambda is rebuilt only when view or onClick changes, by equality; a bound
    // reference such as vm::launchApp compares equal across recompositions.
    val onClickWithHaptic = remember(view, onClick) {
        {
            // Haptic feedback fires before onClick, so it is felt even if the action takes time.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }
    }

    // Enabled only depends on having an IP, not on the remote connection, so the launch works
    // while the keys are dimmed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(bgStepCircle)
            .border(1.dp, borderSubtle, shape)
            .clickable(enabled = enabled, onClick = onClickWithHaptic),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is decorative; the text beside it gives the label, hence the null content
        // description.
        Image(
            painter = painterResource(R.drawable.logo_3d),
            contentDescription = null,
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(6.dp)),
        )
        // The name text dims while the key is disabled.
        Text(
            text = "TizenXuper TV",
            color = if (enabled) textMain else textDim,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}

// Round directional pad: four repeating arrow keys around a central, non-repeating OK key.
@Composable
private fun DPad(enabled: Boolean, model: RemoteViewModel) {
    // Geometry: in the 224dp circle the 64dp arrows sit at the edges, so the top arrow covers
    // 0–64dp and the 96dp OK key covers 64–160dp; 224 − 2 × 64 = 96, so the arrows meet the OK key
    // edge to edge.
    Box(
        modifier = Modifier
            .size(224.dp)
            .clip(CircleShape)
            .background(bgMain)
            .border(1.dp, borderSubtle, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Each arrow is wrapped in a Box aligned to one edge of the pad.
        Box(Modifier.align(Alignment.TopCenter)) { Arrow("▲", "KEY_UP", enabled, model) }
        Box(Modifier.align(Alignment.BottomCenter)) { Arrow("▼", "KEY_DOWN", enabled, model) }
        Box(Modifier.align(Alignment.CenterStart)) { Arrow("◀", "KEY_LEFT", enabled, model) }
        Box(Modifier.align(Alignment.CenterEnd)) { Arrow("▶", "KEY_RIGHT", enabled, model) }

        // OK does not repeat, so holding it sends a single enter.
        PressArea(
            code = "KEY_ENTER",
            enabled = enabled,
            vm = model,
            repeatHold = false,
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(bgStepCircle)
                .border(1.dp, borderStrong, CircleShape),
        ) {
            // The OK label turns tvTextPrimary when enabled and textFaint otherwise.
            Text(
                "OK",
                color = if (enabled) tvTextPrimary else textFaint,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
            )
        }
    }
}

/**
 * One D-pad arrow: a 64dp round press area that sends key and shows label as text.
 */
@Composable
private fun Arrow(label: String, key: String, enabled: Boolean, model: RemoteViewModel) {
    // Every arrow passes repeatHold = true; in this pad only OK passes false.
    PressArea(
        code = key,
        enabled = enabled,
        vm = model,
        repeatHold = true,
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape),
    ) {
        // The arrow glyph uses the default text size.
        Text(
            label,
            color = if (enabled) tvTextPrimary else textFaint,
        )
    }
}

// Label shown inside an arrow key; dimmed while the key is disabled.
@Composable
private fun arrowLabel(
    text: String,
    enabled: Boolean
) {
    Text(
        text,
        color = if (enabled) textMain else textDim,
        fontSize = 18.sp
    )
}

/**
 * Three rows of three keys, then a centred row with 0, like a phone keypad.
 */
@Composable
private fun NumberPad(enabled: Boolean, vm: RemoteViewModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each inner list is one row; 3 × 74dp = 222dp in the 256dp row leaves two 17dp gaps from
        // SpaceBetween.
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each key's code is derived from its digit in NumberKey.
                row.forEach { n -> NumberKey(n, enabled, vm) }
            }
        }
        // Center, not SpaceBetween, keeps the single 0 key in the middle.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            NumberKey(0, enabled, vm)
        }
    }
}

/**
 * Digit key: the code is built from n, so 7 sends "KEY_7"; it never repeats.
 */
@Composable
private fun NumberKey(n: Int, enabled: Boolean, vm: RemoteViewModel) {
    PressArea(
        code = "KEY_$n",
        enabled = enabled,
        vm = vm,
        repeatHold = false,
        modifier = Modifier
            .width(74.dp).height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(bgStepCircle)
            .border(1.dp, borderSubtle, RoundedCornerShape(24.dp)),
    ) {
        // The digit label dims with the same enabled flag that blocks presses.
        Text(
            n.toString(),
            color = if (enabled) textMain else textDim,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Vertical pill with two press halves and a label between them; up and down are the visible
 * glyphs, upKey and downKey the codes sent.
 */
@Composable
private fun Rocker(upKey: String, downKey: String, up: String, down: String, label: String, enabled: Boolean, vm: RemoteViewModel) {
    // A 30dp radius on a 60dp-wide column makes the ends fully round.
    val shape = RoundedCornerShape(30.dp)
    Column(
        modifier = Modifier
            .width(60.dp)
            .clip(shape)
            .background(bgStepCircle)
            .border(1.dp, borderSubtle, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both halves pass repeatHold = true, unlike the number keys, and share one enabled flag.
        PressArea(
            code = upKey, enabled = enabled, vm = vm, repeatHold = true,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(up, color = if (enabled) textMain else textDim, fontSize = 22.sp) }
        // The label between the halves is plain text and sends nothing.
        Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        PressArea(
            code = downKey, enabled = enabled, vm = vm, repeatHold = true,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(down, color = if (enabled) textMain else textDim, fontSize = 22.sp) }
    }
}

/**
 * 22dp power symbol; every coordinate is a fraction of the canvas width s.
 */
@Composable
private fun PowerIcon(color: Color) {
    // Open ring with a gap at the top, crossed by a vertical bar.
    Canvas(modifier = Modifier.size(22.dp)) {
        // The canvas is square, so the width scales both axes.
        val s = size.width
        // The round cap softens the two ends of the arc at the gap.
        val stroke = Stroke(width = s * 0.11f, cap = StrokeCap.Round)
        // The arc starts at −60° and sweeps 300°, ending at 240° (−120°), so the 60° gap is
        // centred on −90°, straight up; its box starts at (12%, 14%) and is 76% wide, so the ring
        // centre is (50%, 52%).
        drawArc(color, startAngle = -60f, sweepAngle = 300f, useCenter = false,
            topLeft = Offset(s * 0.12f, s * 0.14f), size = Size(s * 0.76f, s * 0.76f), style = stroke)
        // The bar runs from 4% to 46% of the height down the centre line, through the gap into the
        // ring.
        drawLine(color, start = Offset(s * 0.5f, s * 0.04f), end = Offset(s * 0.5f, s * 0.46f),
            strokeWidth = s * 0.11f, cap = StrokeCap.Round)
    }
}

/**
 * Custom-drawn 24dp icons built from Compose Canvas primitives.
 *
 * Each drawer scales to the canvas width and uses [color] for both
 * stroke and fill colours.
 */
@Composable
private fun HomeIcon(color: Color) = Canvas(
    modifier = Modifier.size(24.dp),
) {
    // Coordinates are fractions of the width; the 9% stroke is about 2dp on the 24dp canvas.
    val w = size.width
    val stroke = w * 0.09f
    // Two subpaths started by moveTo: the roof apex is at (50%, 14%) with eaves at 50% height, and
    // the walls start at 42%, above the eaves.
    val path = Path().apply {
        // Roof: open triangle pointing up
        moveTo(w * 0.10f, w * 0.50f)
        lineTo(w * 0.50f, w * 0.14f)
        lineTo(w * 0.90f, w * 0.50f)
        // Wall: rectangle from (22%,42%) to (78%,86%)
        moveTo(w * 0.22f, w * 0.42f)
        lineTo(w * 0.22f, w * 0.86f)
        lineTo(w * 0.78f, w * 0.86f)
        lineTo(w * 0.78f, w * 0.42f)
    }
    // Drawn as a stroke only, so nothing is filled; round joins soften the corners.
    drawPath(
        path,
        color = color,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

@Composable
private fun BackIcon(color: Color) = Canvas(
    modifier = Modifier.size(24.dp),
) {
    // The same 9% stroke as the home icon keeps the icons visually consistent.
    val w = size.width
    val stroke = w * 0.09f
    // The chevron tip is at (16%, 38%); the shaft then runs right to 64%.
    val path = Path().apply {
        // Arrow head
        moveTo(w * 0.36f, w * 0.18f)
        lineTo(w * 0.16f, w * 0.38f)
        lineTo(w * 0.36f, w * 0.58f)
        // Shaft + curve
        moveTo(w * 0.16f, w * 0.38f)
        lineTo(w * 0.64f, w * 0.38f)
        // The half-circle box is 42% square; starting at −90° it begins at the top (65%, 38%), and
        // forceMoveTo = false joins it to the shaft end with a line; the sweep of 180° runs
        // through (86%, 59%) and ends at the bottom (65%, 80%).
        arcTo(
            rect = Rect(
                left = w * 0.44f,
                top = w * 0.38f,
                right = w * 0.86f,
                bottom = w * 0.80f,
            ),
            startAngleDegrees = -90f,
            sweepAngleDegrees = 180f,
            forceMoveTo = false,
        )
        // The tail returns left along the bottom to 28% width.
        lineTo(w * 0.28f, w * 0.80f)
    }
    drawPath(
        path,
        color = color,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

@Composable
private fun PlayPauseIcon(color: Color) = Canvas(
    modifier = Modifier.size(24.dp),
) {
    // The play triangle uses drawPath's default fill; the pause bars are 10%-wide round-capped
    // lines.
    val w = size.width
    // Play triangle on the left.
    val path = Path().apply {
        moveTo(w * 0.08f, w * 0.22f)
        lineTo(w * 0.50f, w * 0.50f)
        lineTo(w * 0.08f, w * 0.78f)
        // close() joins the last point back to the start so the triangle fills as a closed shape.
        close()
    }
    drawPath(path, color = color)
    // Pause: two vertical bars on the right.
    drawLine(
        color = color,
        start = Offset(w * 0.66f, w * 0.24f),
        end = Offset(w * 0.66f, w * 0.76f),
        strokeWidth = w * 0.10f,
        cap = StrokeCap.Round,
    )
    // The second bar sits 22% of the width to the right of the first, at 88%.
    drawLine(
        color = color,
        start = Offset(w * 0.88f, w * 0.24f),
        end = Offset(w * 0.88f, w * 0.76f),
        strokeWidth = w * 0.10f,
        cap = StrokeCap.Round,
    )
}

/** Filled double-triangle seek icon. `forward` selects the horizontal
 *  direction through [x], so the same drawer serves both directions. */
@Composable
private fun SeekIcon(color: Color, forward: Boolean) = Canvas(
    modifier = Modifier.size(24.dp),
) {
    // The triangles are filled, and only the x coordinates go through x(); y stays as fractions of
    // the width.
    val w = size.width
    // Maps a fraction of the width to an x coordinate, mirrored for rewind so it points left.
    fun x(p: Float): Float = if (!forward) w * (1f - p) else w * p
    // Two filled triangles, each 38% of the width wide, starting at 10% and 50%.
    for (offset in listOf(0.10f, 0.50f)) {
        // Forward example: the first triangle has its base at 10% and its apex at 48%, the second
        // its base at 50% and its apex at 88%.
        val path = Path().apply {
            // The base sits at x(offset) and the apex at x(0.38 + offset). For rewind, the first
            // triangle runs from 90% to 52% and the second from 50% to 12%.
            moveTo(x(offset), w * 0.26f)
            lineTo(x(0.38f + offset), w * 0.50f)
            lineTo(x(offset), w * 0.74f)
            close()
        }
        drawPath(path, color = color)
    }
}

@Composable
private fun MuteIcon(color: Color) = Canvas(
    modifier = Modifier.size(24.dp),
) {
    // The 8% stroke is slightly thinner than the other icons so the cross stays separate from the
    // speaker.
    val w = size.width
    val stroke = w * 0.08f
    // Speaker body
    val speaker = Path().apply {
        // The speaker outline is a closed six-point shape: a box from 10% to 26% wide, flaring out
        // to the full 20–80% height at 48%.
        moveTo(w * 0.10f, w * 0.40f)
        lineTo(w * 0.26f, w * 0.40f)
        lineTo(w * 0.48f, w * 0.20f)
        lineTo(w * 0.48f, w * 0.80f)
        lineTo(w * 0.26f, w * 0.60f)
        lineTo(w * 0.10f, w * 0.60f)
        close()
    }
    // Butt caps are used because the closed path has no open ends to round.
    drawPath(
        speaker,
        color = color,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Butt,
            join = StrokeJoin.Round,
        ),
    )
    // Cross
    drawLine(
        color = color,
        start = Offset(w * 0.64f, w * 0.37f),
        end = Offset(w * 0.90f, w * 0.63f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    // Second diagonal of the cross; together they form an X in the 26% square from (64%, 37%) to
    // (90%, 63%), centred at (77%, 50%).
    drawLine(
        color = color,
        start = Offset(w * 0.90f, w * 0.37f),
        end = Offset(w * 0.64f, w * 0.63f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

// ---- Pointer gesture plumbing -------------------------------------------------

/** Swaps the visible secondary panel. */
private fun setPanel(
    state: MutableState<Panel>,
    panel: Panel,
) {
    state.value = panel
}

// ---- Small derived-state helpers ----------------------------------------------

private fun uiStateValue(state: State<InstallerUiState>): InstallerUiState = state.value

private fun statusValue(state: State<RemoteStatus>): RemoteStatus = state.value

private fun textValue(state: State<String>): String = state.value

/**
 * Scales [trackDp] by [pct] when [forward] is true, and by `1 - pct` otherwise.
 */
private fun seekOffset(
    trackDp: Float,
    forward: Boolean,
    pct: Float,
): Float = trackDp * (if (!forward) 1f - pct else pct)
