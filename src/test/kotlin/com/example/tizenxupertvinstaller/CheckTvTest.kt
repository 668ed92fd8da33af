/*
 * Covers the readiness check the app runs on a selected TV, from a Ready result with its details
 * to each Blocked problem. check() connects to an IP by hand, waits until that IP is selected and
 * its check has left Checking, and then returns the result. The tests set up each TV through tv()
 * with a block that changes one flag: developerMode, hostPcIp, sdbOpen or commandsAllowed. Each
 * flag is then expected to produce its own TvProblem.
 */
package com.example.tizenxupertvinstaller

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.readiness.TvProblem
import com.example.tizenxupertvinstaller.stubs.TvApp
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CheckTvTest : AppTest() {
    private fun check(ip: String): TvCheck {
        installer.connectManual(ip)
        // The wait matches the IP as well as the check, so a result left from the previously
        // selected TV is not taken for this one.
        waitFor { it.selectedIp == ip && it.check != TvCheck.Checking }
        return installer.state.value.check
    }

    @Test
    fun readyTvShowsItsDetailsAndTheInstalledApp() {
        // The app XuperTVapp.XuperTV at version 1.4.2 must appear as Instalada · v1.4.2 on the
        // install screen.
        val tv = tv("127.0.0.2") { apps["XuperTVapp.XuperTV"] = TvApp("XuperTVapp.XuperTV", "1.4.2") }
        launch()
        waitFor { it.check is TvCheck.Ready }
        assertEquals(tv.duid, (installer.state.value.check as TvCheck.Ready).duid)
        openInstall()
        compose.onNodeWithText("En línea").assertExists()
        compose.onNodeWithText("Activado").assertExists()
        compose.onNodeWithText("Host PC IP").assertExists()
        compose.onNodeWithText("Este teléfono").assertExists()
        compose.onNodeWithText("Instalada · v1.4.2").assertExists()
    }

    @Test
    fun blockedTvsShowTheirProblemAndRecheckAfterTheFix() {
        val off = tv("127.0.0.2") { developerMode = false }
        tv("127.0.0.3") { hostPcIp = "192.168.1.50" }
        tv("127.0.0.4") { sdbOpen = false }
        tv("127.0.0.6") { commandsAllowed = false }
        launch()
        waitFor { !it.scanning }

        assertEquals(TvProblem.HostIpMismatch("192.168.1.50", "127.0.0.1"), (check("127.0.0.3") as TvCheck.Blocked).problem)
        assertEquals(TvProblem.NeedsRestart, (check("127.0.0.4") as TvCheck.Blocked).problem)
        assertEquals(TvProblem.Unreachable, (check("127.0.0.5") as TvCheck.Blocked).problem)
        assertEquals(TvProblem.CommandDenied("127.0.0.1"), (check("127.0.0.6") as TvCheck.Blocked).problem)
        assertEquals(TvProblem.DeveloperModeOff, (check("127.0.0.2") as TvCheck.Blocked).problem)

        openInstall()
        compose.onNodeWithText("Modo desarrollador desactivado").assertExists()
        compose.onNodeWithText("En Host PC IP escribe 127.0.0.1 y pulsa OK.").assertExists()
        // The flag is fixed on the live TV object; pressing Comprobar must run the check again and
        // reach Ready without selecting the TV again.
        off.developerMode = true
        compose.onNodeWithText("Comprobar").performScrollTo().performClick()
        waitFor { it.check is TvCheck.Ready }
        compose.onNodeWithText("En línea").assertExists()
    }
}
