/*
 * Tests the remote-control screen against the TV's remote channel. The cases are pairing through
 * the TV's permission with a saved token, sending every group of keys by tapping around labelled
 * buttons, repeating a key while it is held, and sending a key pressed while the channel is down
 * once it reconnects. openRemote selects a remembered TV, waits until it is Ready and opens
 * Control remoto. The remote property reaches the activity's RemoteViewModel, whose status and
 * lastDrop are polled, and sent keys are read from tv.remote.keys.
 */
package com.example.tizenxupertvinstaller

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.stubs.StandInTv
import com.example.tizenxupertvinstaller.stubs.TvApp
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import com.example.tizenxupertvinstaller.ui.remote.RemoteStatus
import com.example.tizenxupertvinstaller.ui.remote.RemoteViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so that the whole remote fits without scrolling. */
@Config(qualifiers = "w411dp-h1400dp")
@RunWith(AndroidJUnit4::class)
class RemoteTest : AppTest() {
    /**
     * Looked up on each access through the current activity, so it is the same RemoteViewModel
     * that the screen uses.
     */
    private val remote get() = onActivity { ViewModelProvider(it)[RemoteViewModel::class.java] }

    private fun openRemote(setup: StandInTv.() -> Unit = {}): StandInTv {
        val tv = tv("127.0.0.2", setup)
        prefs.edit().putString("last_tv_ip", tv.address).commit()
        launch()
        waitFor { it.check is TvCheck.Ready }
        compose.onNodeWithText("Control remoto").performScrollTo().performClick()
        return tv
    }

    private fun waitForStatus(status: RemoteStatus) = waitFor { remote.status.value == status }

    /**
     * The check uses at least rather than exactly, so extra repeats from a held key do not stall
     * the wait.
     */
    private fun waitForKeys(tv: StandInTv, count: Int) = waitFor { tv.remote.keys.size >= count }

    /** Taps the point [dx], [dy] (in dp) away from the centre of the node showing [text]. */
    private fun tapNear(text: String, dx: Int = 0, dy: Int = 0) {
        // The offset is added in root coordinates, and dp is converted to px inside
        // performTouchInput, so each tap aims at the same button at any density.
        val center = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { click(center + Offset(dx.dp.toPx(), dy.dp.toPx())) }
    }

    @Test
    fun waitsForTheTvsPermissionKeepsTheTokenAndShowsARefusal() {
        val tv = openRemote()
        compose.waitForText("Esperando permiso")
        // Without setup, the TV first asks for permission and grants it later. The token it issued
        // must then be saved under remote_token_ plus the IP.
        compose.waitForText("Conectado")
        val token = prefs.getString("remote_token_127.0.0.2", null)
        assertTrue(token in tv.remote.tokens)

        pressBack()
        // With approval now never given, reopening must still connect, since the saved token is
        // used.
        tv.remote.approveAfterMs = null
        compose.onNodeWithText("Control remoto").performScrollTo().performClick()
        waitForStatus(RemoteStatus.Connected)

        // With the token removed, the next connect needs approval, which is never given. The
        // status becomes Denied and shows Rechazado, and Reconectar appears where it was absent
        // before.
        prefs.edit().remove("remote_token_127.0.0.2").commit()
        compose.onNodeWithText("Reconectar").assertDoesNotExist()
        remote.connect(tv.address)
        waitForStatus(RemoteStatus.Denied)
        compose.onNodeWithText("Rechazado").assertExists()
        compose.onNodeWithText("El televisor rechazó el control", substring = true).assertExists()

        // approveAfterMs = 0 grants permission at once, so Reconectar connects again.
        tv.remote.approveAfterMs = 0
        compose.onNodeWithText("Reconectar").performClick()
        waitForStatus(RemoteStatus.Connected)
    }

    @Test
    fun everyGroupOfKeysReachesTheTv() {
        val tv = openRemote { remote.approveAfterMs = 0; apps["XuperTVapp.XuperTV"] = TvApp("XuperTVapp.XuperTV", "1.4.2") }
        waitForStatus(RemoteStatus.Connected)
        compose.waitForIdle()

        // Each tap aims at a button by its dp offset from a labelled one. 17 taps yield the 14
        // expected keys, so three taps send no key. Sorted lists are compared, so the test checks
        // the set of keys, not which tap sent which.
        tapNear("123", dx = -2, dy = -65)
        tapNear("123")
        tapNear("5")
        tapNear("123")
        tapNear("123", dx = 202)
        tapNear("123", dy = 60)
        tapNear("▲")
        tapNear("OK")
        tapNear("OK", dy = 159)
        tapNear("OK", dx = -101, dy = 159)
        tapNear("OK", dx = 101, dy = 159)
        tapNear("VOL", dy = -34)
        tapNear("CH", dy = 34)
        tapNear("VOL", dx = 101)
        tapNear("Info", dx = -101)
        tapNear("Info")
        tapNear("Info", dx = 101)
        val expected = listOf(
            "KEY_POWER", "KEY_5", "KEY_RED", "KEY_UP", "KEY_ENTER", "KEY_HOME", "KEY_RETURN", "KEY_PLAY",
            "KEY_VOLUP", "KEY_CHDOWN", "KEY_MUTE", "KEY_REWIND", "KEY_INFO", "KEY_FF",
        )
        waitForKeys(tv, expected.size)
        assertEquals(expected.sorted(), tv.remote.keys.sorted())

        // Holds the upper half of VOL for 1 s. The Compose clock and the main looper both advance
        // 1000 ms, and at least four more keys, all KEY_VOLUP, must follow the release.
        val center = compose.onNodeWithText("VOL").fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { down(center + Offset(0f, -34.dp.toPx())) }
        compose.mainClock.advanceTimeBy(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        compose.onRoot().performTouchInput { up() }
        waitForKeys(tv, expected.size + 4)
        assertTrue(tv.remote.keys.drop(expected.size).all { it == "KEY_VOLUP" })

        // The TizenXuper TV shortcut must launch XuperTVapp.XuperTV on the TV.
        compose.onNodeWithText("TizenXuper TV").performScrollTo().performClick()
        waitFor { tv.launched == listOf("XuperTVapp.XuperTV") }
    }

    @Test
    fun aKeyPressedWhileTheChannelDropsArrivesAfterReconnecting() {
        val tv = openRemote { remote.approveAfterMs = 0 }
        waitForStatus(RemoteStatus.Connected)
        // dropAll cuts the channel. KEY_MUTE, pressed while the status is not Connected, must
        // reach the TV exactly once after reconnecting, and lastDrop must start with Desconexión.
        tv.remote.dropAll()
        waitFor { remote.status.value != RemoteStatus.Connected }
        remote.press("KEY_MUTE")
        waitForStatus(RemoteStatus.Connected)
        waitForKeys(tv, 1)
        assertEquals(listOf("KEY_MUTE"), tv.remote.keys)
        assertTrue(remote.lastDrop.value.orEmpty().startsWith("Desconexión"))
    }
}
