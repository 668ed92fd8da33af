package com.example.tizenxupertvinstaller.ui.theme

import androidx.compose.ui.graphics.Color

val BgMain        = Color(0xFF080B11)
val BgSurface     = Color(0xFF111622)
/**
 * White at alpha 0x0A (10/255, about 4%), so it only lightens whatever is drawn beneath it.
 */
val BgSurfaceSoft = Color(0x0AFFFFFF)
val BgCode        = Color(0xFF0B0F17)
val BgStepCircle  = Color(0xFF1A2030)

/**
 * Translucent white at about 8% and 14% opacity, so border shade follows the background.
 */
val BorderSubtle  = Color(0x14FFFFFF)
val BorderStrong  = Color(0x24FFFFFF)

// Colores de acento
val ColorTizen    = Color(0xFF38BDF8)
val ColorTv       = Color(0xFFA855F7)
val ColorOk       = Color(0xFF34D399)
val ColorWarn     = Color(0xFFFACC15)
val ColorBad      = Color(0xFFFB7185)

val TextMain      = Color(0xFFF8FAFC)
val TextMuted     = Color(0xFF94A3B8)
val TextDim       = Color(0xFF64748B)
