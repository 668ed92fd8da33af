/*
 * Draws a stylised television out of Compose layout primitives: a bordered bezel holding a
 * fixed-height gradient screen, a text label under the screen, and a two-part stand. TvMockup is
 * the only public function here. Inside the screen it stacks a header that stays put, a weighted
 * middle slot that scrolls, and an optional actions slot. It hands each TvScreenRow to DataRow and
 * each message step to StepLine. Apart from the scroll position remembered for the middle slot,
 * the output depends only on the arguments, the theme colors and the current font scale.
 */
package com.example.tizenxupertvinstaller.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.bgCode
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.borderStrong
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

/**
 * A compact TV-screen illustration.
 *
 * Title + status are pinned at the top; the middle slot scrolls (rows are
 * only drawn when there are any) and also holds [content]; [actions] sit at
 * the bottom of the screen, below the middle slot.
 */
@Composable
fun TvMockup(
    title: String,
    rows: List<TvScreenRow>,
    status: String,
    statusColor: Color,
    modifier: Modifier = Modifier,
    message: TvScreenMessage? = null,
    subtitle: String? = null,
    content: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    // The outer column centres the bezel and the narrower stand pieces on one axis. That is why
    // the stand lines up under the middle of the screen while the bezel fills the full width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bezel + screen
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(bgCode)
                .border(1.dp, borderStrong, RoundedCornerShape(14.dp))
                .padding(start = 6.dp, top = 6.dp, end = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Screen; its height grows with the font scale, capped at 1.6x
            val scale = LocalDensity.current.fontScale.coerceIn(1f, 1.6f)
            // The screen gets a fixed height rather than wrapping its content, which keeps the TV
            // shape stable. For example, fontScale 0.85 is raised to 1 and gives 380dp, 1.3 gives
            // 494dp, and 2.0 is capped at 1.6 and gives 608dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SCREEN_HEIGHT * scale)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF101828), Color(0xFF0A0D14), Color(0xFF1A1030))
                        )
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Header — title + status, never scrolls
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Limited to one line with an ellipsis, so a long title can never push the
                    // status row or the middle slot down.
                    Text(
                        title,
                        color = textMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The status and the subtitle share one row, so both sit on a single line
                    // under the title.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The status text and its color are passed to StatusDot unchanged.
                        StatusDot(status, statusColor)
                        if (subtitle != null) {
                            // Shown only when a subtitle is given. It is prefixed with a spaced
                            // dot separator so it reads as a continuation of the status, and it
                            // ellipsizes to one line.
                            Text(
                                "  ·  $subtitle",
                                color = textMuted,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // Middle slot — left-aligned rows that scroll on overflow
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The middle slot carries weight(1f), so it is measured after the header and
                    // the actions and gets only the height left over. Anything that does not fit
                    // there scrolls instead of pushing the actions off the screen.
                    if (rows.isNotEmpty()) {
                        // The rows share one rounded, bordered card. The clip comes before the
                        // background, so the background follows the rounded corners.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0x0DFFFFFF))
                                .border(1.dp, borderSubtle, RoundedCornerShape(8.dp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A divider is drawn before every row except the first, so n rows get
                            // n−1 dividers; three rows, for example, get two hairlines between
                            // them.
                            rows.forEachIndexed { i, row ->
                                if (i > 0) {
                                    Box(
                                        Modifier.fillMaxWidth().height(1.dp)
                                            .background(Color(0x12FFFFFF))
                                    )
                                }
                                // Each row is laid out by DataRow, which gives the label whatever
                                // width the value leaves.
                                DataRow(row)
                            }
                        }
                    }
                    // The message block is drawn below the rows card, and drawn even when there
                    // are no rows.
                    if (message != null) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The title is optional. When it is missing, the block starts straight
                            // with the spinner and text line.
                            if (message.title != null) {
                                Text(
                                    message.title,
                                    color = message.color ?: textMain,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // The busy indicator sits inline, to the left of the message text.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The spinner color falls back to statusColor, while the title's
                                // color falls back to textMain. So a message without its own color
                                // still picks up the status tint on its spinner.
                                if (message.busy) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(14.dp),
                                        color = message.color ?: statusColor,
                                        strokeWidth = 2.dp,
                                    )
                                }
                                // The message text has no line limit, so long text wraps and
                                // relies on the middle slot's scrolling.
                                Text(
                                    message.text,
                                    color = textMuted,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                )
                            }
                            // The steps list is skipped entirely when empty, so no extra spacer is
                            // added under the message.
                            if (message.steps.isNotEmpty()) {
                                // This extra gap stacks on top of the column's 2dp spacing, which
                                // sets the steps slightly apart from the text above.
                                Spacer(Modifier.height(6.dp))
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Steps are numbered from 1, so index 0 is shown as 1, index 1
                                    // as 2, and so on.
                                    message.steps.forEachIndexed { i, step ->
                                        StepLine(i + 1, step)
                                    }
                                }
                            }
                        }
                    }

                    // The caller's content is placed after the rows and the message, inside the
                    // scrolling column, so it scrolls together with them.
                    content?.invoke()
                }

                // The actions sit outside the weighted slot, so they keep their natural height at
                // the bottom of the screen and never scroll.
                actions?.invoke()
            }

            // Bezel logo
            Text(
                "S A M S U N G",
                modifier = Modifier.padding(vertical = 6.dp),
                color = textDim,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Stand
        Box(Modifier.width(36.dp).height(8.dp).background(bgStepCircle))
        // The wide base bar under the 36dp neck; together they form the stand below the bezel.
        Box(
            Modifier
                .width(120.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0xFF2C3340))
        )
    }
}

/**
 * Draws one numbered instruction line: a small circular badge followed by the step text.
 */
@Composable
private fun StepLine(number: Int, text: String) {
    // Top alignment keeps the badge level with the first line when the step text wraps onto
    // several lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 18dp circle, so every badge is the same size whether it shows one digit or two.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(Color(0x1FFFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Text(number.toString(), color = textMain, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        // Because of weight(1f), the text takes the width left after the badge and wraps there
        // instead of overflowing the row.
        Text(text, modifier = Modifier.weight(1f), color = textMain, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/**
 * Draws one label/value pair, with the label on the left and the value pushed to the right edge.
 */
@Composable
private fun DataRow(row: TvScreenRow) {
    // The padding lives inside the row, so the dividers drawn between rows still span the card's
    // full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is weighted, so it is measured after the value and gets only the remaining
        // width. A long label is therefore cut off with an ellipsis before the value is.
        Text(
            row.label,
            modifier = Modifier.weight(1f),
            color = textDim,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // When the row has a valueColor, a 6dp dot in that same color and a 6dp gap come before
        // the value.
        if (row.valueColor != null) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(row.valueColor))
            Spacer(Modifier.width(6.dp))
        }
        // The value color falls back to textMain. The value is also limited to one line, so an
        // extremely long value can still ellipsize.
        Text(
            row.value,
            color = row.valueColor ?: textMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Base screen height, scaled by the font scale in [TvMockup]. */
private val SCREEN_HEIGHT = 380.dp
