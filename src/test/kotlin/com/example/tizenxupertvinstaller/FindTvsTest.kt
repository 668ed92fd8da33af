/*
 * Exercises how the app finds TVs on launch. A full sweep lists every address that answers, and a
 * remembered IP cuts the sweep short. Typing an IP stops the sweep, and a missing Wi-Fi connection
 * is reported with a way to search again. Each test registers TVs, launches the app, and then
 * reads scanning, tvs, selectedIp and check from installer.state alongside the texts on screen.
 */
package com.example.tizenxupertvinstaller

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.start.PhoneWifi
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FindTvsTest : AppTest() {
    @Test
    fun sweepListsEveryTvByIp() {
        tv("127.0.0.2")
        tv("127.0.0.3")
        launch()
        compose.waitForText("Elige tu televisor")
        waitFor { !it.scanning }
        compose.onNodeWithText("127.0.0.2", substring = true).assertExists()
        compose.onNodeWithText("127.0.0.3", substring = true).assertExists()
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), installer.state.value.tvs.map { it.ip })
        // After a plain sweep with two TVs, neither of them is selected.
        assertEquals(null, installer.state.value.selectedIp)
    }

    @Test
    fun rememberedTvThatAnswersEndsTheSweepAndIsSelected() {
        tv("127.0.0.2")
        tv("127.0.0.3")
        prefs.edit().putString("last_tv_ip", "127.0.0.3").commit()
        launch()
        waitFor { it.check is TvCheck.Ready }
        assertEquals(listOf("127.0.0.3"), installer.state.value.tvs.map { it.ip })
        assertEquals("127.0.0.3", installer.state.value.selectedIp)
    }

    @Test
    fun typingAnIpStopsTheSweep() {
        // The 2500 ms answer delay keeps the sweep running long enough to tap Escribir IP. The
        // 3500 ms sleep lets that late answer arrive, and tvs must still be empty afterwards.
        tv("127.0.0.2") { answerDelayMs = 2500 }
        launch()
        compose.waitForText("Buscando televisores")
        compose.onNodeWithText("Escribir IP").performClick()
        assertFalse(installer.state.value.scanning)
        compose.onNodeWithText("Escribe la IP del televisor").assertExists()
        Thread.sleep(3500)
        compose.waitForIdle()
        assertTrue(installer.state.value.tvs.isEmpty())
    }

    @Test
    fun noWifiShowsTheProblemAndSearchAgainRescans() {
        tv("127.0.0.2")
        launch(wifi = false)
        compose.onNodeWithText("Sin conexión Wi-Fi").assertExists()
        assertTrue(installer.state.value.noWifi)

        PhoneWifi.connect()
        compose.onNodeWithText("Buscar de nuevo").performClick()
        waitFor { it.check is TvCheck.Ready }
        assertEquals("127.0.0.2", installer.state.value.selectedIp)
        compose.onNodeWithText("En línea").assertExists()
    }
}
