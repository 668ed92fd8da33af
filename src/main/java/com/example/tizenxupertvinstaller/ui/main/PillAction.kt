package com.example.tizenxupertvinstaller.ui.main

/**
 * A pill action with a label, a click handler and an enabled flag.
 */
internal data class PillAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
