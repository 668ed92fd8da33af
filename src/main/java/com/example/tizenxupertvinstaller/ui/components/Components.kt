/*
 * Stateless Compose pieces the screens assemble: each takes plain values and callbacks, keeps no
 * state of its own and takes its colors from the theme. Flags such as state, selected and enabled
 * switch between a theme tone and a dimmer one. TimelineStep forms a vertical flow by drawing a
 * connector under every step but the last, and NotificationCard wraps its content in SurfaceCard.
 */
package com.example.tizenxupertvinstaller.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.borderStrong
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.colorBad
import com.example.tizenxupertvinstaller.ui.theme.colorOk
import com.example.tizenxupertvinstaller.ui.theme.colorTizen
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

/** Un paso numerado del flujo: círculo con el número (o ✓ / !), título y, debajo, su contenido. */
@Composable
fun TimelineStep(
    number: Int,
    title: String,
    state: StepState,
    isLast: Boolean,
    content: @Composable () -> Unit,
) {
    // One tone drives both the circle's border and its mark; for example, Error gives colorBad
    // with "!".
    val tone = when (state) {
        StepState.Pending -> textDim
        StepState.Active -> colorTizen
        StepState.Done -> colorOk
        StepState.Error -> colorBad
    }
    // The marker column and the content column sit 12 dp apart.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(bgStepCircle).border(1.5.dp, tone, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Done and Error replace the number; Pending and Active show it.
                val mark = when (state) {
                    StepState.Done -> "✓"
                    StepState.Error -> "!"
                    else -> number.toString()
                }
                Text(mark, color = tone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The line to the next step; the last step has none.
            if (!isLast) Box(Modifier.width(1.5.dp).height(24.dp).background(borderStrong))
        }
        // weight(1f) gives the title and content the rest of the row. Every step except the last
        // gets 18 dp of bottom padding to space it from the next step.
        Column(
            Modifier.weight(1f).padding(top = 3.dp, bottom = if (isLast) 0.dp else 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only Pending titles are dimmed; Active, Done and Error titles use the main text
            // color.
            Text(title, color = if (state == StepState.Pending) textMuted else textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** Tarjeta de superficie; con [selected] el borde toma el color de Tizen. */
@Composable
fun SurfaceCard(modifier: Modifier = Modifier, selected: Boolean = false, content: @Composable () -> Unit) {
    // clip, background and border share this shape so their corners match.
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgSurface)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) colorTizen else borderSubtle, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) { content() }
}

/** Punto de color seguido de su etiqueta. */
@Composable
fun StatusDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An 8 dp circle filled with the same color as the label.
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun Spinner(modifier: Modifier = Modifier) {
    // A 16 dp indicator in the Tizen tone with a 2 dp stroke.
    CircularProgressIndicator(modifier = modifier.size(16.dp), color = colorTizen, strokeWidth = 2.dp)
}

/** Indicador de actividad con un texto al lado. */
@Composable
fun SpinnerText(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Spinner()
        Text(text, color = textMuted, fontSize = 14.sp)
    }
}

/** Botón principal a todo el ancho: relleno claro, texto oscuro; apagado cuando no se puede usar. */
@Composable
fun PrimaryPillButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // A 26 dp corner on a 52 dp height gives fully rounded ends.
    Box(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(if (enabled) textMain else bgStepCircle)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Black text on the light fill when enabled, dim text on the step-circle fill when not.
        Text(text, color = if (enabled) Color.Black else textDim, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Botón secundario: contorno y texto claro. */
@Composable
fun SecondaryPillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // 22 dp is half the 44 dp height, which makes the ends fully round.
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier
            .height(44.dp)
            .clip(shape)
            .border(1.dp, if (enabled) borderStrong else borderSubtle, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is centered, so labels that wrap stay balanced within the pill.
        Text(text, color = if (enabled) textMain else textDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Aviso con una letra en un círculo del color [tone], un título y un detalle opcional. */
@Composable
fun NotificationCard(letter: String, title: String, detail: String?, tone: Color) {
    SurfaceCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(tone.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(letter, color = tone, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = tone, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // When detail is null, only the title is shown.
                if (detail != null) Text(detail, color = textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

@Composable
fun BodyText(text: String, color: Color = textMuted) {
    // A 20 dp line height on 14 sp text spaces wrapped paragraphs.
    Text(text, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}
