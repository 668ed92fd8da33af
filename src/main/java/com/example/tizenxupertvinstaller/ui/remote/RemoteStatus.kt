/*
 * Lists the states a remote session can be in. Only Disconnected carries data (a reason string);
 * the other five are singleton objects.
 */
package com.example.tizenxupertvinstaller.ui.remote

// ── Estado ────────────────────────────────────────────────────────────────

sealed interface RemoteStatus {
    data object Connecting : RemoteStatus
    data object AwaitingApproval : RemoteStatus
    data object Connected : RemoteStatus
    data object Denied : RemoteStatus
    data class Disconnected(val reason: String) : RemoteStatus
    data object NoTv : RemoteStatus
}
