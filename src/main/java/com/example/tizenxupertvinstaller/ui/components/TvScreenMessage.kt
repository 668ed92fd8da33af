package com.example.tizenxupertvinstaller.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Mensaje de pantalla completa.
 * Puede llevar título, color propio, indicador de actividad y una lista de pasos.
 */
data class TvScreenMessage(
    val text: String,
    val title: String? = null,
    val color: Color? = null,
    val busy: Boolean = false,
    val steps: List<String> = emptyList(),
)
