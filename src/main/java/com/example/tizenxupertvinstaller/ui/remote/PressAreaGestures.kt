/*
 * Turns presses on a pointer area into remote key presses. Each press vibrates and sends the key
 * once through vm.press. When repeat is set, holding the press keeps sending it until release.
 */
package com.example.tizenxupertvinstaller.ui.remote

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun PointerInputScope.pressAreaGestures(
    view: View,
    vm: RemoteViewModel,
    key: String,
    repeat: Boolean
) {
    // coroutineScope provides the scope that launch needs for the repeater, so it cannot outlive
    // this gesture handler.
    coroutineScope {
        detectTapGestures(
            onPress = {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                vm.press(key)
                // Mantener pulsado repite la tecla hasta soltar
                val repeater = if (repeat) launch {
                    // The first repeat comes after 450 ms, then one every 130 ms, so a one-second
                    // hold sends the key six times in all.
                    delay(450)
                    while (true) {
                        vm.press(key)
                        delay(130)
                    }
                } else null
                tryAwaitRelease()
                repeater?.cancel()
            }
        )
    }
}
