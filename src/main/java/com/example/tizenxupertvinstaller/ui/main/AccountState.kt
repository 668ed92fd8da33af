package com.example.tizenxupertvinstaller.ui.main

/** The Samsung account step: whether a certificate for the selected TV exists or is being made. */
sealed interface AccountState {
    /** Waiting for a Ready TV. */
    data object Locked : AccountState

    /** No saved certificate covers this TV: the user has to sign in. */
    data object NeedsLogin : AccountState

    data class Working(val message: String) : AccountState

    data class Ready(val email: String) : AccountState

    data class Failed(val message: String) : AccountState
}
