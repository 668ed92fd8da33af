package com.example.tizenxupertvinstaller

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.start.PhoneWifi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnHomeScansAndOpensInstall() {
        PhoneWifi.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Instala y controla tu Samsung Smart TV").assertExists()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("No encontramos ningún televisor").fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithText("Escribir IP").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("127.0.0.9")
            compose.onNodeWithText("Conectar").performClick()
            compose.onNodeWithText("Instalar").performScrollTo().performClick()
            compose.onNodeWithText("Cuenta Samsung").assertExists()

            pressBack()
            compose.onNodeWithText("¿Qué quieres hacer?").assertExists()
            compose.onNodeWithText("Cuenta Samsung").assertDoesNotExist()
        }
    }
}
