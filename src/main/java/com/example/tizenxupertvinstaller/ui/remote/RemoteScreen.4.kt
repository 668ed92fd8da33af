package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.bgMain
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.borderStrong
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.textFaint
import com.example.tizenxupertvinstaller.ui.theme.tvTextPrimary

// Round directional pad: four repeating arrow keys around a central, non-repeating OK key.
@Composable
private fun DPad(enabled: Boolean, model: RemoteViewModel) {
    // Sizes fit exactly: each 64 dp arrow sits at an edge, so 224 - 2 × 64 = 96 dp is left between
    // opposite arrows, and the 96 dp OK key spans 64–160 dp on both axes without overlap.
    Box(
        modifier = Modifier
            .size(224.dp)
            .clip(CircleShape)
            .background(bgMain)
            .border(1.dp, borderSubtle, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.align(Alignment.TopCenter)) { Arrow("▲", "KEY_UP", enabled, model) }
        Box(Modifier.align(Alignment.BottomCenter)) { Arrow("▼", "KEY_DOWN", enabled, model) }
        Box(Modifier.align(Alignment.CenterStart)) { Arrow("◀", "KEY_LEFT", enabled, model) }
        Box(Modifier.align(Alignment.CenterEnd)) { Arrow("▶", "KEY_RIGHT", enabled, model) }

        // Declared after the arrows, so it is drawn above them. The same enabled flag goes to
        // PressArea and also picks the label colour.
        PressArea(
            key = "KEY_ENTER",
            enabled = enabled,
            vm = model,
            repeat = false,
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(bgStepCircle)
                .border(1.dp, borderStrong, CircleShape),
        ) {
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

@Composable
private fun Arrow(label: String, key: String, enabled: Boolean, model: RemoteViewModel) {
    // Every arrow passes repeat = true; in this pad only OK passes false.
    PressArea(
        key = key,
        enabled = enabled,
        vm = model,
        repeat = true,
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape),
    ) {
        Text(
            label,
            color = if (enabled) tvTextPrimary else textFaint,
        )
    }
}
