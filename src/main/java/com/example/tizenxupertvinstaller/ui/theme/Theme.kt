/*
 * Wraps app content in a Material 3 theme built from one fixed dark color scheme, which maps the
 * palette's text, surface, accent, error and border colors onto Material roles, and applies the
 * shared Typography.
 */
package com.example.tizenxupertvinstaller.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// La app es SIEMPRE oscura, sin tema claro.
private val InstallerColorScheme = darkColorScheme(
    primary          = textMain,
    onPrimary        = Color.Black,
    secondary        = colorTizen,
    tertiary         = colorTv,
    background       = bgMain,
    onBackground     = textMain,
    surface          = bgSurface,
    onSurface        = textMain,
    surfaceVariant   = bgSurface,
    onSurfaceVariant = textMuted,
    error            = colorBad,
    outline          = borderStrong,
    outlineVariant   = borderSubtle
)

@Composable
fun TizenXuperTVInstallerTheme(content: @Composable () -> Unit) {
    // The scheme does not depend on the system's dark mode, so every caller gets the same colors.
    MaterialTheme(
        colorScheme = InstallerColorScheme,
        typography = Typography,
        content = content
    )
}
