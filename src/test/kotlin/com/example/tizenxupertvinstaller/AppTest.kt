package com.example.tizenxupertvinstaller

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.tizenxupertvinstaller.start.PhoneWifi
import com.example.tizenxupertvinstaller.stubs.StandInSignInPage
import com.example.tizenxupertvinstaller.stubs.StandInSvdca
import com.example.tizenxupertvinstaller.stubs.StandInTv
import com.example.tizenxupertvinstaller.ui.main.AccountState
import com.example.tizenxupertvinstaller.ui.main.InstallerUiState
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** MainActivity on a phone whose Wi-Fi is 127.0.0.1/24, with stand-in TVs beside it. */
abstract class AppTest {
    /**
     * An empty rule, because launch starts the activity rather than the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val tvs = mutableListOf<AutoCloseable>()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set by launch; reading it before launch throws.
     */
    lateinit var installer: InstallerViewModel

    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("installer", Context.MODE_PRIVATE)

    fun tv(address: String, setup: StandInTv.() -> Unit = {}) = StandInTv(address).apply(setup).also { tvs += it }

    /** The stand-in certificate server, with the account user-1 / token-1. */
    val svdca by lazy {
        // The lazy block means the server starts only in tests that touch svdca or call signIn.
        StandInSvdca().also {
            tvs += it
            it.accounts["user-1"] = "token-1"
            System.setProperty("tizenxuper.origin.svdca.samsungqbe.com", it.origin)
        }
    }

    /** The home screen's "Instalar" card. */
    fun openInstall() = compose.onNodeWithText("Instalar").performScrollTo().performClick()

    /** Opens the sign-in on the install screen and posts the account bundle as Samsung's page does. */
    fun signIn(token: String = "token-1", email: String? = "ana@example.com") {
        svdca
        compose.onNodeWithText("Iniciar sesión", substring = true).performScrollTo().performClick()
        compose.waitForIdle()
        // Taken first so the wait below needs a new account state, not one left over from before.
        val before = installer.state.value.account
        assertEquals(200, StandInSignInPage.postBundle(token, "user-1", email))
        waitFor { it.account != before && (it.account is AccountState.Ready || it.account is AccountState.Failed) }
    }

    fun launch(wifi: Boolean = true) {
        if (wifi) PhoneWifi.connect() else PhoneWifi.disconnect()
        scenario = ActivityScenario.launch(MainActivity::class.java).apply {
            // The same provider and class as viewModel() in the activity, so the test gets the
            // instance the screens use.
            onActivity { installer = ViewModelProvider(it)[InstallerViewModel::class.java] }
        }
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        // result is set inside the block before the cast below reads it.
        scenario!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Waits for [condition] while the main looper's clock moves on (Robolectric's stands still). */
    fun waitFor(timeoutMs: Long = 20_000, condition: (InstallerUiState) -> Boolean) = try {
        // Each poll advances the main looper by 20 ms so that delayed posts get to run.
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition(installer.state.value) }
    } catch (e: Throwable) {
        // The failure message carries the full state and its log lines.
        throw AssertionError("${installer.state.value}\n" + installer.state.value.log.joinToString("\n"), e)
    }

    fun SemanticsNodeInteractionsProvider.waitForText(text: String, timeoutMs: Long = 20_000) =
        waitFor(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun newAppEachTest() {
        // Lifecycle keeps the first Application in a static factory; Robolectric makes one per test.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @After
    fun closeAll() {
        scenario?.close()
        tvs.forEach { it.close() }
    }
}
