package com.example.tizenxupertvinstaller.ui.theme

import androidx.compose.ui.graphics.Color

val bgMain        = Color(0xFF080B11)
val bgSurface     = Color(0xFF111622)
/**
 * White at alpha 0x0A (10/255, about 4%), so it only lightens whatever is drawn beneath it.
 */
val bgSurfaceSoft = Color(0x0AFFFFFF)
val bgCode        = Color(0xFF0B0F17)
val bgStepCircle  = Color(0xFF1A2030)

/**
 * Translucent white at about 8% and 14% opacity, so border shade follows the background.
 */
val borderSubtle  = Color(0x14FFFFFF)
val borderStrong  = Color(0x24FFFFFF)

// Colores de acento
val colorTizen    = Color(0xFF38BDF8)
val colorTv       = Color(0xFFA855F7)
val colorOk       = Color(0xFF34D399)
val colorWarn     = Color(0xFFFACC15)
val colorBad      = Color(0xFFFB7185)

val textMain      = Color(0xFFF8FAFC)
val textMuted     = Color(0xFF94A3B8)
val textDim       = Color(0xFF64748B)
/** Fainter than textDim: labels of keys that can't be pressed yet. */
val textFaint     = Color(0xFF475569)

/** Text on the remote's TV-style keys. */
val tvTextPrimary = Color(0xFFFFFFFF)
