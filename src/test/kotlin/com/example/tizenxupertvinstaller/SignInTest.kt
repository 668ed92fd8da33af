/*
 * Checks the Samsung sign-in sheet. It loads SamsungOAuth.authorizeUrl in a WebView, refuses
 * scanning and any change of TV while it is open, and closes on Cancelar or back. webView()
 * searches the view tree depth-first from the window's decor view for the first WebView, so
 * Robolectric's shadow can report the last URL it loaded.
 */
package com.example.tizenxupertvinstaller

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.samsung.SamsungOAuth
import com.example.tizenxupertvinstaller.ui.main.AccountState
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    /**
     * Returns this view if it is a WebView; otherwise it returns the first match found by
     * searching the children recursively, or null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }

    @Test
    fun signInOpensOnSamsungsPageBlocksScanningAndCloses() {
        tv("127.0.0.2")
        tv("127.0.0.3")
        prefs.edit().putString("last_tv_ip", "127.0.0.2").commit()
        launch()
        waitFor { it.account == AccountState.NeedsLogin }
        openInstall()
        compose.onNodeWithText("Iniciar sesión con Samsung").performScrollTo().performClick()

        assertTrue(installer.state.value.showLogin)
        compose.waitForIdle()
        val page = onActivity { shadowOf(it.window.decorView.webView()).lastLoadedUrl }
        assertEquals(SamsungOAuth.authorizeUrl(), page)
        installer.scan()
        installer.select("127.0.0.3")
        assertFalse(installer.state.value.scanning)
        assertEquals("127.0.0.2", installer.state.value.selectedIp)
        assertTrue(installer.state.value.check is TvCheck.Ready)

        compose.onNodeWithText("Cancelar").performClick()
        assertFalse(installer.state.value.showLogin)
        compose.onNodeWithText("Iniciar sesión con Samsung").performScrollTo().performClick()
        assertTrue(installer.state.value.showLogin)
        compose.waitForIdle()
        // Back closes the sheet the same way Cancelar does, and the sign-in button stays on
        // screen.
        pressBack()
        assertFalse(installer.state.value.showLogin)
        compose.onNodeWithText("Iniciar sesión con Samsung").assertExists()
    }
}
