/*
 * A Compose effect result that calls vm.disconnect() when the effect is disposed.
 */
package com.example.tizenxupertvinstaller.ui.remote

import androidx.compose.runtime.DisposableEffectResult

/** Desconexión al salir. */
class RemoteViewModelDisposer(private val vm: RemoteViewModel) : DisposableEffectResult {
    override fun dispose() = vm.disconnect()
}
