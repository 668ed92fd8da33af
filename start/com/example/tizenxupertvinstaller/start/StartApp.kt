/*
 * Launches the real app under Robolectric against two StandInTv servers and prints what its first
 * screen settles on. The TVs and the phone's Wi-Fi are set up before MainActivity starts. The test
 * then fetches the activity's InstallerViewModel and polls its state until it is neither scanning
 * nor in TvCheck.Checking, for at most 60 seconds. Only then are the texts dumped and a PNG
 * capture tried.
 */
package com.example.tizenxupertvinstaller.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.MainActivity
import com.example.tizenxupertvinstaller.stubs.StandInTv
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host (Robolectric): two stand-in TVs (127.0.0.2 and 127.0.0.3), the
 * phone's Wi-Fi on 127.0.0.1/24, MainActivity launched, and once the scan and the TV check settle, the text on the screen printed and a
 * screenshot saved to target/start.png. Run by the README's start command.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule launches nothing, so ActivityScenario starts the real MainActivity and the
     * rule only supplies waiting, node lookup and capture.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val tvs = listOf(StandInTv("127.0.0.2"), StandInTv("127.0.0.3", modelName = "UE43TU7000", name = "Salón"))
        PhoneWifi.connect()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var installer: InstallerViewModel
            // ViewModelProvider on the activity returns the same instance the screen reads from,
            // since it is kept in the activity's ViewModelStore.
            scenario.onActivity { installer = ViewModelProvider(it)[InstallerViewModel::class.java] }
            compose.waitUntil(60_000) {
                installer.state.value.let { !it.scanning && it.check != TvCheck.Checking }
            }
            compose.waitForIdle()
            println("---- screen ----")
            // The unmerged tree keeps each child's Text on its own node, so printTexts lists them
            // depth first instead of merged into one.
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            // A failed capture, or a missing target folder, is only printed, so the text dump
            // above still stands.
            runCatching {
                val image = compose.onRoot().captureToImage().asAndroidBitmap()
                File("target/start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: target/start.png ----")
            }.onFailure { println("---- no screenshot: ${it.message} ----") }
        }
        tvs.forEach { it.close() }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
