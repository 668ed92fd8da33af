package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.components.SecondaryPillButton
import com.example.tizenxupertvinstaller.ui.components.Spinner
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.colorBad
import com.example.tizenxupertvinstaller.ui.theme.colorOk
import com.example.tizenxupertvinstaller.ui.theme.colorWarn
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMuted

// Reads the panel currently held by the state.
private fun MutableState<Panel>.currentPanel() = value

@Composable
private fun StatusChip(status: RemoteStatus) {
    // This `when` is used as a value, so each RemoteStatus case needs its own branch here.
    val (color, label) = when (status) {
        RemoteStatus.NoTv -> textDim to "Sin televisor"
        RemoteStatus.Connecting -> textMuted to "Conectando…"
        RemoteStatus.AwaitingApproval -> colorWarn to "Esperando permiso"
        RemoteStatus.Connected -> colorOk to "Conectado"
        RemoteStatus.Denied -> colorBad to "Rechazado"
        is RemoteStatus.Disconnected -> colorBad to "Sin conexión"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // While a result is pending, a spinner replaces the dot, so `color` is used only for the
        // label.
        if (status == RemoteStatus.Connecting || status == RemoteStatus.AwaitingApproval) {
            Spinner(Modifier.size(13.dp))
        } else {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        }
        // When connected, the dot keeps the ok colour but the label stays muted.
        Text(
            label,
            color = if (status == RemoteStatus.Connected) textMuted else color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Bottom panel holding the status hint, an optional retry button and the last drop message.
 */
@Composable
private fun Footer(status: RemoteStatus, lastDrop: String?, canRetry: Boolean, onRetry: () -> Unit) {
    val note = when {
        status == RemoteStatus.AwaitingApproval ->
            colorWarn to "Acepta en el televisor la solicitud de «TizenXuper Control» (solo la primera vez)."
        status == RemoteStatus.Denied ->
            colorBad to "El televisor rechazó el control. Para permitirlo: Configuración › General › Administrador de dispositivos externos › Administrador de conexión de dispositivos › Lista de dispositivos."
        status is RemoteStatus.Disconnected -> colorBad to "No conectado: ${status.reason}."
        else -> null
    }
    // With no status note and no recorded drop, the footer renders nothing at all, so the
    // Connected, Connecting and NoTv states normally leave no footer.
    if (note == null && lastDrop == null) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgSurface)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (note != null) {
            // `first` holds the colour and `second` holds the message text.
            Text(note.second, color = note.first, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // Retry is offered only after a disconnect or a denial, and only when the caller allows
        // it; AwaitingApproval shows its note without a button.
        if ((status is RemoteStatus.Disconnected || status == RemoteStatus.Denied) && canRetry) {
            SecondaryPillButton("Reconectar", onClick = onRetry, modifier = Modifier.fillMaxWidth())
        }
        if (lastDrop != null) {
            Text(lastDrop, color = textDim, fontSize = 11.sp, lineHeight = 15.sp)
        }
    }
}
