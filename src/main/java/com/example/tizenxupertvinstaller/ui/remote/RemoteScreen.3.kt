package com.example.tizenxupertvinstaller.ui.remote

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.R
import com.example.tizenxupertvinstaller.ui.theme.bgStepCircle
import com.example.tizenxupertvinstaller.ui.theme.borderSubtle
import com.example.tizenxupertvinstaller.ui.theme.textDim
import com.example.tizenxupertvinstaller.ui.theme.textMain

// A button-like key: a rounded, bordered, clickable row with a logo and the app name,
// which gives haptic feedback on click.
@Composable
private fun AppKey(enabled: Boolean, onClick: () -> Unit) {
    val view = LocalView.current
    val shape = RoundedCornerShape(26.dp)
    // Keyed on both view and onClick, so a new onClick replaces the old one instead of the stale
    // one being kept, and the clickable gets the same lambda across other recompositions.
    val onClickWithHaptic = remember(view, onClick) {
        {
            // Runs only through clickable, so a disabled key gives no haptic feedback. The
            // vibration comes before the action.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }
    }

    // The clip comes before the background and clickable, so the fill and the press ripple stay
    // inside the rounded corners.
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
        Image(
            painter = painterResource(R.drawable.logo_3d),
            contentDescription = null,
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(6.dp)),
        )
        // When disabled, the dimmed text colour is the only visual change.
        Text(
            text = "TizenXuper TV",
            color = if (enabled) textMain else textDim,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
