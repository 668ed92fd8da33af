package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain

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

@Composable
private fun RoundKey(
    key: String,
    enabled: Boolean,
    vm: RemoteViewModel,
    repeat: Boolean = false,
    size: Int = 60,
    content: @Composable () -> Unit
) {
    // Clip precedes background so the fill is drawn as a circle; PressArea handles the press and
    // any repeat.
    PressArea(
        key = key,
        enabled = enabled,
        vm = vm,
        repeat = repeat,
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(bgStepCircle)
            .border(1.dp, borderSubtle, CircleShape),
        content = content
    )
}

@Composable
private fun PanelKey(open: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The border turns textMain while open to mark the active panel key, and clickable after clip
    // keeps the ripple inside the circle.
    Box(
        Modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(bgStepCircle)
            .border(1.dp, if (open) textMain else borderSubtle, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * All digits share one enabled flag, so the whole pad is on or off together.
 */
@Composable
private fun NumberPad(enabled: Boolean, vm: RemoteViewModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Digits 1 to 9 fill three rows spread edge to edge, then 0 sits alone on a centred fourth
        // row.
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { n -> NumberKey(n, enabled, vm) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            NumberKey(0, enabled, vm)
        }
    }
}
