package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Custom-drawn 24dp icons built from Compose Canvas primitives.
 *
 * Each drawer scales to the canvas width and uses [color] for both
 * stroke and fill colours.
 */
@Composable
private fun HomeIcon(color: Color) = androidx.compose.foundation.Canvas(
    modifier = Modifier.size(24.dp),
) {
    // Both axes scale by the width, so the drawing relies on the square canvas set by
    // Modifier.size.
    val w = size.width
    val stroke = w * 0.09f
    val path = androidx.compose.ui.graphics.Path().apply {
        // Roof: open triangle pointing up
        moveTo(w * 0.10f, w * 0.50f)
        lineTo(w * 0.50f, w * 0.14f)
        lineTo(w * 0.90f, w * 0.50f)
        // Wall: rectangle from (22%,42%) to (78%,86%)
        moveTo(w * 0.22f, w * 0.42f)
        // The wall path has no top edge. At x = 22% the roof sits near y = 39%, so the wall's 42%
        // top ends just under the roof stroke.
        lineTo(w * 0.22f, w * 0.86f)
        lineTo(w * 0.78f, w * 0.86f)
        lineTo(w * 0.78f, w * 0.42f)
    }
    // Round caps reach half the 9% stroke past each end, so the roof ends at 10% and 90% keep
    // about 5.5% margin.
    drawPath(
        path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        ),
    )
}

@Composable
private fun BackIcon(color: Color) = androidx.compose.foundation.Canvas(
    modifier = Modifier.size(24.dp),
) {
    val w = size.width
    val stroke = w * 0.09f
    val path = androidx.compose.ui.graphics.Path().apply {
        // Arrow head
        moveTo(w * 0.36f, w * 0.18f)
        lineTo(w * 0.16f, w * 0.38f)
        lineTo(w * 0.36f, w * 0.58f)
        // Shaft + curve
        moveTo(w * 0.16f, w * 0.38f)
        lineTo(w * 0.64f, w * 0.38f)
        // forceMoveTo = false joins the 1% gap from (64%,38%) to the arc's top at (65%,38%) with a
        // line. The half-turn then runs clockwise down the right side to (65%,80%).
        arcTo(
            rect = androidx.compose.ui.geometry.Rect(
                left = w * 0.44f,
                top = w * 0.38f,
                right = w * 0.86f,
                bottom = w * 0.80f,
            ),
            startAngleDegrees = -90f,
            sweepAngleDegrees = 180f,
            forceMoveTo = false,
        )
        lineTo(w * 0.28f, w * 0.80f)
    }
    drawPath(
        path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        ),
    )
}

@Composable
private fun PlayPauseIcon(color: Color) = androidx.compose.foundation.Canvas(
    modifier = Modifier.size(24.dp),
) {
    val w = size.width
    // Play triangle on the left.
    val path = androidx.compose.ui.graphics.Path().apply {
        moveTo(w * 0.08f, w * 0.22f)
        lineTo(w * 0.50f, w * 0.50f)
        lineTo(w * 0.08f, w * 0.78f)
        close()
    }
    // No style is given, so the triangle is filled rather than stroked.
    drawPath(path, color = color)
    // Pause: two vertical bars on the right.
    drawLine(
        color = color,
        start = Offset(w * 0.66f, w * 0.24f),
        end = Offset(w * 0.66f, w * 0.76f),
        strokeWidth = w * 0.10f,
        cap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
    // With the 10% stroke this bar's outer edge lands at 93%, and round caps stretch both bars to
    // span 19% to 81% vertically.
    drawLine(
        color = color,
        start = Offset(w * 0.88f, w * 0.24f),
        end = Offset(w * 0.88f, w * 0.76f),
        strokeWidth = w * 0.10f,
        cap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
}

/** Filled double-triangle seek icon. `forward` selects the horizontal
 *  direction through [x], so the same drawer serves both directions. */
@Composable
private fun SeekIcon(color: Color, forward: Boolean) = androidx.compose.foundation.Canvas(
    modifier = Modifier.size(24.dp),
) {
    val w = size.width
    // Maps a fraction of the width to an x coordinate, mirrored when forward.
    fun x(p: Float): Float = if (forward) w * (1f - p - 0.0f) else w * p + w * 0f
    // Two filled triangles, each 38% of the width wide, starting at 10% and 50%.
    for (offset in listOf(0.10f, 0.50f)) {
        val path = androidx.compose.ui.graphics.Path().apply {
            // The base sits at x(offset) and the apex at x(0.38 + offset). With forward, the first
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
private fun MuteIcon(color: Color) = androidx.compose.foundation.Canvas(
    modifier = Modifier.size(24.dp),
) {
    val w = size.width
    val stroke = w * 0.08f
    // Speaker body
    val speaker = androidx.compose.ui.graphics.Path().apply {
        moveTo(w * 0.10f, w * 0.40f)
        lineTo(w * 0.26f, w * 0.40f)
        lineTo(w * 0.48f, w * 0.20f)
        lineTo(w * 0.48f, w * 0.80f)
        lineTo(w * 0.26f, w * 0.60f)
        lineTo(w * 0.10f, w * 0.60f)
        close()
    }
    drawPath(
        speaker,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Butt,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        ),
    )
    // Cross
    drawLine(
        color = color,
        start = Offset(w * 0.64f, w * 0.37f),
        end = Offset(w * 0.90f, w * 0.63f),
        strokeWidth = stroke,
        cap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
    // The two diagonals form an X inside the square from (64%,37%) to (90%,63%).
    drawLine(
        color = color,
        start = Offset(w * 0.90f, w * 0.37f),
        end = Offset(w * 0.64f, w * 0.63f),
        strokeWidth = stroke,
        cap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
}
