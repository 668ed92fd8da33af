package com.example.tizenxupertvinstaller.ui.remote

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import com.example.tizenxupertvinstaller.ui.main.InstallerUiState
import kotlinx.coroutines.coroutineScope

// ---- Pointer gesture plumbing -------------------------------------------------

/**
 * An invisible hit-area that forwards its presses to the remote. When [enabled] is false it
 * ignores pointer input; [repeat] is handed on to the remote model with each press.
 */
@Composable
private fun PressArea(
    key: String,
    enabled: Boolean,
    vm: RemoteViewModel,
    repeat: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // View used for haptic feedback inside the gesture handler.
    val view = LocalView.current

    Box(
        modifier.pointerInput(key, enabled, repeat) {
            // Returning early leaves the area inert. Because enabled is a pointerInput key,
            // flipping it restarts this block and turns presses back on.
            if (!enabled) return@pointerInput
            coroutineScope {
                this@pointerInput.pressLoop(view, vm, key, repeat)
            }
        },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Handles one press per gesture: a haptic tick and keyDown on touch, then keyUp on release.
 */
private suspend fun PointerInputScope.pressLoop(
    view: View,
    vm: RemoteViewModel,
    key: String,
    repeat: Boolean,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a press register even when a child has already consumed
        // the down event.
        awaitFirstDown(requireUnconsumed = false)
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        vm.keyDown(key, repeat)
        waitForUpOrCancellation()
        // This runs whether the pointer lifted or the gesture was cancelled, so each keyDown in a
        // finished gesture gets a matching keyUp.
        vm.keyUp(key)
    }
}

/** Swaps the visible secondary panel. */
private fun setPanel(
    state: MutableState<Panel>,
    panel: Panel,
) {
    state.value = panel
}

// ---- Small derived-state helpers ----------------------------------------------

private fun uiStateValue(state: State<InstallerUiState>): InstallerUiState = state.value

private fun statusValue(state: State<RemoteStatus>): RemoteStatus = state.value

private fun textValue(state: State<String>): String = state.value

/**
 * Scales [trackDp] by [pct] when [forward] is true, and by `1 - pct` otherwise.
 */
private fun seekOffset(
    trackDp: Float,
    forward: Boolean,
    pct: Float,
): Float = trackDp * (if (!forward) 1f - pct else pct)
