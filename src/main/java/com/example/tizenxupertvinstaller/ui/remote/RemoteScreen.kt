package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.tizenxupertvinstaller.ui.main.BackHeader
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import com.example.tizenxupertvinstaller.ui.theme.BgMain
import com.example.tizenxupertvinstaller.ui.theme.BgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.BgSurface
import com.example.tizenxupertvinstaller.ui.theme.BorderSubtle
import com.example.tizenxupertvinstaller.ui.theme.ColorBad
import com.example.tizenxupertvinstaller.ui.theme.TextDim
import com.example.tizenxupertvinstaller.ui.theme.TextMain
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

@Composable
fun RemoteScreen(
    installer: InstallerViewModel,
    onBack: () -> Unit,
    vm: RemoteViewModel = viewModel(),
) {
    val state by installer.state.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    val lastDrop by vm.lastDrop.collectAsStateWithLifecycle()
    // Without an explicit selection the first known TV is used. The IP stays null only when the TV
    // list is empty.
    val selectedIp = state.selectedIp ?: state.tvs.firstOrNull()?.ip
    // No TV matches when the IP is null, so the title falls back to "Televisor".
    val currentTv = state.tvs.firstOrNull { it.ip == selectedIp }
    val tvTitle = currentTv?.title ?: "Televisor"

    // Keyed on selectedIp, so changing TV first disconnects and then connects to the new address.
    // Leaving the screen also disconnects. With a null IP nothing connects, but disposal still
    // calls disconnect.
    DisposableEffect(selectedIp) { selectedIp?.let { vm.connect(it) }; onDispose { vm.disconnect() } }

    // Sin conexión las teclas se mantienen en su sitio y su contenido se atenúa.
    val active = status == RemoteStatus.Connected
    // Icons and labels dim whenever the status is anything other than Connected.
    val labelTint = if (active) TextMain else TextDim
    val frame = RoundedCornerShape(46.dp)
    // Only one panel is open at a time. The choice survives configuration changes because it is
    // saved.
    var panel by rememberSaveable { mutableStateOf(Panel.None) }

    Column(Modifier.fillMaxSize().background(BgMain).navigationBarsPadding()) {
        // The subtitle shows the title and IP of the TV in use, or "Sin televisor" when there is
        // none.
        BackHeader("Control remoto", onBack, if (selectedIp == null) "Sin televisor" else "$tvTitle · $selectedIp")

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.width(300.dp).clip(frame).background(BgSurface).border(1.dp, BorderSubtle, frame).padding(horizontal = 22.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fila superior: POWER a un extremo, chip de estado al otro.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The power icon turns to the error colour only while connected.
                    RoundKey("KEY_POWER", active, vm, d = 50) { PowerIcon(if (active) ColorBad else TextDim) }
                    StatusChip(status)
                }

                // Fila de botones de panel: 123 (izq) y colores (der); cada uno abre o cierra su panel.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Tapping the open panel's button closes it, and tapping the other button
                    // switches panels.
                    PanelKey(selected = panel == Panel.Numbers, onClick = {
                        panel = if (panel == Panel.Numbers) Panel.None else Panel.Numbers
                    }) { KeysInfoLabel() }
                    PanelKey(selected = panel == Panel.Colors, onClick = {
                        panel = if (panel == Panel.Colors) Panel.None else Panel.Colors
                    }) { ColorsMiniSwatch() }
                }

                // Panel abierto entre los botones de panel y el D-pad.
                when (panel) {
                    Panel.Numbers -> NumberPad(active, vm)
                    Panel.Colors ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Colour keys never repeat while held; each press sends exactly one
                            // code.
                            COLOR_KEYS.forEach { (code, color) ->
                                PressArea(
                                    code,
                                    enabled = active,
                                    vm = vm,
                                    repeatHold = false,
                                    modifier = Modifier.width(54.dp).height(40.dp).clip(RoundedCornerShape(20.dp)).background(if (active) color else BgStepCircle),
                                ) {}
                            }
                        }
                    Panel.None -> Unit
                }

                DPad(active, vm)

                // Volver · Inicio · Play/Pause.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    RoundKey("KEY_RETURN", active, vm) { BackIcon(labelTint) }
                    RoundKey("KEY_HOME", active, vm) { HomeIcon(labelTint) }
                    RoundKey("KEY_PLAY", active, vm) { PlayPauseIcon(labelTint) }
                }

                // Balancines Vol (+/−) y Ch (∧/∨); en el centro Mute.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Rocker("KEY_VOLUP", "KEY_VOLDOWN", "+", "−", "VOL", active, vm)
                    RoundKey("KEY_MUTE", active, vm) { MuteIcon(labelTint) }
                    Rocker("KEY_CHUP", "KEY_CHDOWN", "∧", "∨", "CH", active, vm)
                }
                // Rebobinar · Info · Avanzar; rebobinar y avanzar se repiten al mantenerlos.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    RoundKey("KEY_REWIND", active, vm, repeatHold = true) { SeekIcon(labelTint, forward = false) }
                    RoundKey("KEY_INFO", active, vm) { Text("Info", color = labelTint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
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
    // The scale only shrinks while pressed and enabled. No-bouncy damping lets it settle at 1
    // without overshoot.
    val press by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.88f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
        label = "remote-press",
    )

    Box(
        modifier
            .graphicsLayer { scaleX = press; scaleY = press; alpha = if (enabled) 1f else 0.4f }
            .pointerInput(code, enabled, repeatHold, vm) {
                // A disabled key installs no gesture detector, so it neither sends nor scales.
                if (!enabled) return@pointerInput
                // Gives onPress a scope for launching the repeater as a child coroutine. That ties
                // its lifetime to this gesture block.
                coroutineScope {
                    detectTapGestures(onPress = {
                        pressed = true
                        vm.send(code)
                        // Con repeatHold, repite el código mientras se retiene el dedo.
                        val repeater = if (repeatHold) {
                            // Holding the key sends once at press, then again after 450 ms, then
                            // every 130 ms. A 1 s hold sends at 0, 450, 580, 710, 840 and 970 ms,
                            // six codes in all.
                            launch {
                                delay(REPEAT_DELAY_MS)
                                while (true) {
                                    vm.send(code)
                                    delay(REPEAT_MS)
                                }
                            }
                        } else {
                            null
                        }
                        try {
                            // Returns on release or on cancellation, for example when the finger
                            // slides off or the block restarts. Both paths reach the finally
                            // block.
                            tryAwaitRelease()
                        } finally {
                            // Cancelling here stops repeats at release. Without it the loop would
                            // keep sending after the finger lifts.
                            repeater?.cancel()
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
    // When disabled, the key gets a filled circle and no shadow. When enabled, it has a
    // transparent background and a 2 dp shadow.
    PressArea(
        code,
        enabled,
        vm,
        repeatHold,
        Modifier.size(d.dp).shadow(if (enabled) 2.dp else 0.dp, CircleShape).clip(CircleShape).background(if (enabled) Color.Transparent else BgStepCircle),
    ) { icon() }
}

/** Pastilla a ancho completo que lanza la app en el televisor. */
@Composable
private fun AppKey(enabled: Boolean, onClick: () -> Unit) {
    // Enabled depends only on having a TV, not on the connection status. The app can be launched
    // while disconnected.
    Box(
        Modifier
            .height(50.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(40.dp))
            .background(BgStepCircle)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text("Abrir app", color = if (enabled) TextMain else TextDim, fontWeight = FontWeight.SemiBold) }
}

/** Interruptor de los paneles (123 / colores): se ilumina con [primaryContainer] mientras su panel está abierto. */
@Composable
private fun PanelKey(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Panel buttons stay clickable without a connection; only the keys inside the panels are
    // disabled.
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

/** Pie del mando: última tecla descartada y "Reconectar" si hay televisor y no hay conexión. */
@Composable
private fun Footer(status: RemoteStatus, lastDrop: String?, hasTv: Boolean, onReconnect: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Shown only after a key was dropped, quoting its code. The line is limited to three lines
        // of text.
        if (lastDrop != null) {
            Text(
                text = "No se reconoce el mando «$lastDrop»",
                style = MaterialTheme.typography.bodySmall,
                color = TextDim,
                maxLines = 3,
                textAlign = TextAlign.Center,
            )
        }
        // Reconnect appears only when a TV is known and the status is not Connected.
        if (hasTv && status != RemoteStatus.Connected) {
            Text(
                "Reconectar",
                modifier = Modifier.clickable(role = Role.Button, onClick = onReconnect).padding(6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
