package com.example.tizenxupertvinstaller.ui.main

import com.example.tizenxupertvinstaller.discovery.TvInfo

/**
 * Everything the installer screen renders, as one immutable snapshot. Derived-only
 * conveniences ([canInstall], [installing]) live here too so the `when`/`if` logic stays out
 * of the composables.
 */
data class InstallerUiState(
    val localIp: String? = null,
    val noWifi: Boolean = false,
    val scanning: Boolean = false,
    val scanDone: Boolean = false,
    val tvs: List<TvInfo> = emptyList(),
    val selectedIp: String? = null,
    val check: TvCheck = TvCheck.Idle,
    val account: AccountState = AccountState.Locked,
    val showLogin: Boolean = false,
    val install: InstallState = InstallState.Idle,
    val log: List<String> = emptyList(),
    /** Whether beta mode is switched on. */
    val beta: Boolean = false,
) {
    val installing: Boolean get() = install is InstallState.Running

    /** True when the TV check and the account are ready and no install is running. */
    val canInstall: Boolean
        get() = check is TvCheck.Ready && account is AccountState.Ready && !installing

    /** Shown under the install button when it can't fire yet — names what's missing,
     * and is null once ready or already running. */
    val installHint: String?
        get() = when {
            // Checked first so a ready or running state never gets a hint; the later branches can
            // assume install can't fire yet.
            installing || canInstall -> null
            // The TV check outranks the account, so with both missing only the TV prompt shows.
            check !is TvCheck.Ready -> "Primero conecta un televisor"
            // Any other account state, Locked included, falls through to the sign-in prompt.
            account is AccountState.Working -> "Creando certificados…"
            else -> "Inicia sesión con tu cuenta Samsung"
        }
}
