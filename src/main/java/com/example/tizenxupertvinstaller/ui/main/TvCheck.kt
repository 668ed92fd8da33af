/*
 * Tracks the compatibility check for the chosen TV through four states; only Ready lets
 * InstallerUiState.canInstall become true.
 */
package com.example.tizenxupertvinstaller.ui.main

import com.example.tizenxupertvinstaller.discovery.TvInfo
import com.example.tizenxupertvinstaller.readiness.InstalledApp
import com.example.tizenxupertvinstaller.readiness.TvProblem

/** State of the compatibility check for the chosen TV. */
sealed interface TvCheck {
    data object Idle : TvCheck
    data object Checking : TvCheck
    data class Ready(val tv: TvInfo, val duid: String, val installed: InstalledApp? = null) : TvCheck
    /**
     * Blocked holds the TvProblem found; unless an install is running, installHint then shows the
     * connect-a-TV message.
     */
    data class Blocked(val tv: TvInfo, val problem: TvProblem) : TvCheck
}
