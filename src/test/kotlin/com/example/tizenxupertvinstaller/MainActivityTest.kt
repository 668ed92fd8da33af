/*
 * Checks the basic navigation: the home screen appears and an empty sweep shows its message. An IP
 * typed by hand opens the install screen, and back returns to the home question with the install
 * content gone.
 */
package com.example.tizenxupertvinstaller

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsOnHomeScansAndOpensInstall() {
        launch()
        compose.onNodeWithText("Instala y controla tu Samsung Smart TV").assertExists()
        compose.waitForText("No encontramos ningún televisor")

        compose.onNodeWithText("Escribir IP").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.9")
        compose.onNodeWithText("Conectar").performClick()
        openInstall()
        compose.onNodeWithText("Cuenta Samsung").assertExists()

        pressBack()
        compose.onNodeWithText("¿Qué quieres hacer?").assertExists()
        compose.onNodeWithText("Cuenta Samsung").assertDoesNotExist()
    }
}
