/*
 * Checks, through the running app, that signing in to the Samsung account saves a signing profile
 * for the user and that the profile grows to cover each TV the user connects. Each test registers
 * TVs with tv(), launches, waits for the account step to ask for a login, opens the install screen
 * and calls signIn with a token and an email. The test reads results from installer.state and
 * checks the UI by its Spanish texts. A CertificateStore over the application context reads back
 * what the sign-in saved.
 */
package com.example.tizenxupertvinstaller

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.cert.CertificateStore
import com.example.tizenxupertvinstaller.cert.SamsungEmailMissingException
import com.example.tizenxupertvinstaller.ui.main.AccountState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CertificatesTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use builds a new CertificateStore over the
     * application context after the app has written its files.
     */
    private val store get() = CertificateStore(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun signInMakesCertificatesThatCoverEachTvOfTheAccount() {
        val first = tv("127.0.0.2")
        val second = tv("127.0.0.3")
        prefs.edit().putString("last_tv_ip", "127.0.0.2").commit()
        launch()
        waitFor { it.account == AccountState.NeedsLogin }
        openInstall()

        signIn("token-1", "ana@example.com")
        assertEquals(AccountState.Ready("ana@example.com"), installer.state.value.account)
        compose.onNodeWithText("Cuenta Samsung · ana@example.com").assertExists()
        assertTrue(store.load("user-1")!!.covers(first.duid))

        // Selecting the same TV again must reuse the saved profile without a new sign-in: the
        // account turns Ready and the last log line mentions reutilizado.
        installer.select("127.0.0.2")
        waitFor { it.account is AccountState.Ready }
        assertTrue(installer.state.value.log.last().contains("reutilizado"))

        // The second TV's DUID is not yet covered, so the account drops back to NeedsLogin;
        // signing in again with the same token must extend user-1's profile to cover both DUIDs.
        installer.connectManual("127.0.0.3")
        waitFor { it.account == AccountState.NeedsLogin }
        signIn("token-1", "ana@example.com")
        assertEquals(AccountState.Ready("ana@example.com"), installer.state.value.account)
        val profile = store.load("user-1")!!
        assertTrue(profile.covers(first.duid) && profile.covers(second.duid))
    }

    @Test
    fun missingEmailAndServerErrorsShowOnTheAccountStep() {
        tv("127.0.0.2")
        launch()
        waitFor { it.account == AccountState.NeedsLogin }
        openInstall()

        // A null email makes certificate creation fail with the message of
        // SamsungEmailMissingException, shown under the generic error heading.
        signIn("token-1", null)
        compose.onNodeWithText("No se pudo crear el certificado").assertExists()
        compose.onNodeWithText(SamsungEmailMissingException().message!!).assertExists()

        // wrong-token makes Samsung answer HTTP 400; only the message prefix is checked, and
        // nothing may be saved for user-1.
        signIn("wrong-token", "ana@example.com")
        val failed = installer.state.value.account as AccountState.Failed
        assertTrue(failed.message, failed.message.startsWith("Samsung rechazó la solicitud de certificado (HTTP 400): name=InvalidToken"))
        compose.onNodeWithText(failed.message).assertExists()
        assertEquals(null, store.load("user-1"))
    }
}
