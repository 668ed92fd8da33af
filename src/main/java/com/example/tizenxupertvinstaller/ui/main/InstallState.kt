package com.example.tizenxupertvinstaller.ui.main

/**
 * Sealed, so a when over it must handle every state, NeedsReplace included.
 */
sealed interface InstallState {
    data object Idle : InstallState
    data class Running(val message: String, val progress: Float?) : InstallState
    data class Done(val version: String) : InstallState
    data class Failed(val message: String) : InstallState
    /** La app ya está en la TV firmada por otro certificado: hace falta desinstalar primero. */
    data object NeedsReplace : InstallState
}
