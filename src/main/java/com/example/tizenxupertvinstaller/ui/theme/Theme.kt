package com.example.tizenxupertvinstaller.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// La app es SIEMPRE oscura, sin tema claro.
private val InstallerColorScheme = darkColorScheme(
    primary          = TextMain,
    onPrimary        = Color.Black,
    secondary        = ColorTizen,
    tertiary         = ColorTv,
    background       = BgMain,
    onBackground     = TextMain,
    surface          = BgSurface,
    onSurface        = TextMain,
    surfaceVariant   = BgSurface,
    onSurfaceVariant = TextMuted,
    error            = ColorBad,
    outline          = BorderStrong,
    outlineVariant   = BorderSubtle
)

/**
 * Only the dark scheme is ever passed, so the system light/dark setting is ignored; slots not set
 * above keep darkColorScheme defaults.
 */
@Composable
fun TizenXuperTVInstallerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = InstallerColorScheme,
        typography = Typography,
        content = content
    )
}
