/*
 * Drives the install flow from start to end against a StandInTv and StandInReleases: it fetches a
 * release, signs it for the account, sends it to the TV, installs it and launches it. Before each
 * test, pointAtStandIns points both release hosts at the releases server through system
 * properties. readyToInstall brings the app to the install screen with the TV Ready and the
 * account signed in. install() starts an install and waits until it leaves Running. The tests then
 * compare the InstallState, the app entry the TV recorded and the cache directory.
 */
package com.example.tizenxupertvinstaller

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.cert.CertificateStore
import com.example.tizenxupertvinstaller.stubs.StandInReleases
import com.example.tizenxupertvinstaller.stubs.StandInTv
import com.example.tizenxupertvinstaller.stubs.TvApp
import com.example.tizenxupertvinstaller.ui.main.AccountState
import com.example.tizenxupertvinstaller.ui.main.InstallState
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InstallTest : AppTest() {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val releases = StandInReleases().also { tvs += it }

    @Before
    fun pointAtStandIns() {
        // One property per host, api.github.com and release-relay.example, both set to
        // releases.origin, so requests to either host reach the releases server. They are set
        // before launch.
        System.setProperty("tizenxuper.origin.api.github.com", releases.origin)
        System.setProperty("tizenxuper.origin.release-relay.example", releases.origin)
    }

    /** The install screen on a Ready TV whose account has its certificate. */
    private fun readyToInstall(setup: StandInTv.() -> Unit = {}): StandInTv {
        val tv = tv("127.0.0.2", setup)
        // Remembering the address makes the app select this TV on launch.
        prefs.edit().putString("last_tv_ip", tv.address).commit()
        launch()
        waitFor { it.account == AccountState.NeedsLogin }
        openInstall()
        signIn()
        return tv
    }

    private fun install(): InstallState {
        installer.install()
        // 60 s leaves room for the download, signing and transfer. The wait ends on any state
        // other than Running, so callers check which state came back.
        waitFor(60_000) { it.install !is InstallState.Running }
        return installer.state.value.install
    }

    /**
     * The Base64 of the first certificate in user-1's author chain, in the form the TV records the
     * installed app's author. Equality shows that the package was signed with the account's
     * certificate.
     */
    private val accountAuthor get() =
        Base64.getEncoder().encodeToString(CertificateStore(context).load("user-1")!!.authorChain.first().encoded)

    @Test
    fun installsTheLatestReleaseSignedForThisTvAndOpensIt() {
        val tv = readyToInstall()
        val messages = mutableListOf<String>()
        // The Unconfined collector records the message of each Running state it sees until it is
        // cancelled after the install ends.
        val watcher = CoroutineScope(Dispatchers.Unconfined).apply {
            launch { installer.state.collect { (it.install as? InstallState.Running)?.let { r -> messages += r.message } } }
        }
        // The text alone may match more than one node; adding hasClickAction picks the button.
        compose.onNode(hasText("Instalar TizenXuper TV") and hasClickAction()).performClick()
        waitFor(60_000) { it.install !is InstallState.Running }
        watcher.cancel()

        assertEquals(InstallState.Done(StandInReleases.LATEST), installer.state.value.install)
        compose.onNodeWithText("TizenXuper TV ${StandInReleases.LATEST} instalada").assertExists()
        val steps = listOf("Descargando", "Firmando", "Conectando", "Enviando", "Instalando", "Abriendo")
        // Each step prefix must start at least one collected message; the order of the steps is
        // not checked.
        assertTrue(messages.toString(), steps.all { step -> messages.any { it.startsWith(step) } })
        // The latest release must land as version 1.4.2 with that date and with the account's
        // author certificate.
        assertEquals(TvApp("XuperTVapp.XuperTV", "1.4.2", "2026-12-16 12:00:00", accountAuthor), tv.apps["XuperTVapp.XuperTV"])
        assertEquals(listOf("XuperTVapp.XuperTV"), tv.launched)
        // Both the downloaded package and the signed package must be gone from the cache once the
        // install is done.
        assertFalse(File(context.cacheDir, "TizenXuperTV-signed.wgt").exists())
        assertFalse(File(context.cacheDir, "TizenXuperTV.wgt").exists())
    }

    @Test
    fun betaSwitchIsKeptAndInstallsTheNewestPreRelease() {
        val tv = readyToInstall()
        compose.onNodeWithText("Versión beta").performScrollTo().performClick()
        // A new InstallerViewModel over the same application reads beta as true, so the switch is
        // kept beyond the current view model.
        assertTrue(InstallerViewModel(context as android.app.Application).state.value.beta)

        // With beta on, the pre-release v1.10.0-beta.1 installs, and the TV reports its version as
        // 1.10.0.
        assertEquals(InstallState.Done("v1.10.0-beta.1"), install())
        assertEquals("1.10.0", tv.apps["XuperTVapp.XuperTV"]?.version)
    }

    @Test
    fun appOfAnotherAuthorIsReplacedOnlyAfterConfirming() {
        // An existing install signed by another author makes install stop at NeedsReplace, and the
        // old 1.0.0 stays in place.
        val tv = readyToInstall { apps["XuperTVapp.XuperTV"] = TvApp("XuperTVapp.XuperTV", "1.0.0", authorCertificate = "another author") }
        assertEquals(InstallState.NeedsReplace, install())
        compose.onNodeWithText("Ya está instalada con otro certificado").assertExists()
        assertEquals("1.0.0", tv.apps["XuperTVapp.XuperTV"]?.version)

        compose.onNodeWithText("Desinstalar e instalar").performClick()
        compose.onNodeWithText("¿Reemplazar TizenXuper TV?").assertExists()
        // The confirmation dialog repeats the button's label; onLast picks the dialog's button.
        compose.onAllNodesWithText("Desinstalar e instalar").onLast().performClick()
        waitFor(60_000) { it.install is InstallState.Done }
        assertEquals(accountAuthor, tv.apps["XuperTVapp.XuperTV"]?.authorCertificate)
    }

    @Test
    fun fullTvIsExplainedAndAReleaseWithoutWgtFallsBackToTheRelay() {
        val tv = readyToInstall { full = true }
        // The flag is set after sign-in. The latest release then has no wgt asset, yet the log
        // still shows Descargado for it.
        releases.latestWithoutWgt = true
        val failed = install() as InstallState.Failed
        assertEquals("El televisor no tiene espacio libre. Elimina algunas apps y vuelve a intentarlo.", failed.message)
        assertTrue(installer.state.value.log.any { it.contains("Descargado ${StandInReleases.LATEST}") })

        // Once the TV has space again, the same release must install.
        tv.full = false
        assertEquals(InstallState.Done(StandInReleases.LATEST), install())
    }

    @Test
    fun terminalListsTheStepsAndCopiesThem() {
        tv("127.0.0.2")
        launch()
        waitFor { it.account == AccountState.NeedsLogin }
        openInstall()
        // The log records a finished scan that found one TV. Copiar must then put the whole log,
        // joined with newlines, on the clipboard and show Copiado.
        compose.onNodeWithText("Búsqueda terminada: 1 televisor(es)", substring = true).assertExists()
        compose.onNodeWithText("Copiar").performScrollTo().performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(installer.state.value.log.joinToString("\n"), clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Copiado").assertExists()
    }
}
