package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

@Composable
private fun NumberKey(n: Int, enabled: Boolean, vm: RemoteViewModel) {
    // The key code is built from the digit, e.g. n = 5 gives "KEY_5". A 24dp radius on a 48dp-high
    // key gives fully round ends.
    PressArea(
        key = "KEY_$n",
        enabled = enabled,
        vm = vm,
        repeat = false,
        modifier = Modifier
            .width(74.dp).height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(bgStepCircle)
            .border(1.dp, borderSubtle, RoundedCornerShape(24.dp)),
    ) {
        Text(
            n.toString(),
            color = if (enabled) textMain else textDim,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Rocker(upKey: String, downKey: String, up: String, down: String, label: String, enabled: Boolean, vm: RemoteViewModel) {
    // 30dp is half the 60dp width, so the top and bottom are semicircular.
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
        // Both halves pass repeat = true, unlike the number keys, and share one enabled flag.
        PressArea(
            key = upKey, enabled = enabled, vm = vm, repeat = true,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(up, color = if (enabled) textMain else textDim, fontSize = 22.sp) }
        Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        PressArea(
            key = downKey, enabled = enabled, vm = vm, repeat = true,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(down, color = if (enabled) textMain else textDim, fontSize = 22.sp) }
    }
}

@Composable
private fun PowerIcon(color: Color) {
    // Open ring with a gap at the top, crossed by a vertical bar.
    Canvas(modifier = Modifier.size(22.dp)) {
        val s = size.width
        // All sizes scale with the canvas width; at 22dp the stroke is about 2.4dp.
        val stroke = Stroke(width = s * 0.11f, cap = StrokeCap.Round)
        // Angles run clockwise from three o'clock, so starting at -60 and sweeping 300 leaves a
        // 60-degree gap centred on straight up (-90). The 0.76 box at 0.12 is centred
        // horizontally, and its centre sits at 0.52 of the height.
        drawArc(color, startAngle = -60f, sweepAngle = 300f, useCenter = false,
            topLeft = Offset(s * 0.12f, s * 0.14f), size = Size(s * 0.76f, s * 0.76f), style = stroke)
        // The bar runs down the middle from 0.04 to 0.46, passing through the arc's gap and
        // stopping short of the ring's centre.
        drawLine(color, start = Offset(s * 0.5f, s * 0.04f), end = Offset(s * 0.5f, s * 0.46f),
            strokeWidth = s * 0.11f, cap = StrokeCap.Round)
    }
}
