package com.example.tizenxupertvinstaller.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Una fila de etiqueta y valor, con un color opcional para el valor.
 */
data class TvScreenRow(val label: String, val value: String, val valueColor: Color? = null)
