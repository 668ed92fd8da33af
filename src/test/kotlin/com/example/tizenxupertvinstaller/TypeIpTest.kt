/*
 * Checks the typed-IP dialog. An invalid address keeps the text and shows an IPv4 error. A valid
 * address, even with a trailing space, closes the dialog, selects that TV, lists only it and runs
 * its check.
 */
package com.example.tizenxupertvinstaller

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.tizenxupertvinstaller.ui.main.TvCheck
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TypeIpTest : AppTest() {
    @Test
    fun invalidIpKeepsTheTextAndValidIpSelectsAndChecksTheTv() {
        launch()
        compose.waitForText("No encontramos ningún televisor")
        compose.onNodeWithText("Escribir IP").performClick()

        // The last octet 300 is outside 0 to 255, so Conectar keeps the dialog open with the text
        // as typed.
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.300")
        compose.onNodeWithText("Conectar").performClick()
        compose.onNode(hasSetTextAction() and hasText("127.0.0.300")).assertExists()
        compose.onNodeWithText("Escribe una dirección IPv4 válida", substring = true).assertExists()

        compose.onNode(hasSetTextAction()).performTextClearance()
        // The TV is registered only after the empty sweep, so it can be found only through the
        // typed address.
        tv("127.0.0.7")
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.7 ")
        compose.onNodeWithText("Conectar").performClick()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        waitFor { it.check is TvCheck.Ready }
        assertEquals("127.0.0.7", installer.state.value.selectedIp)
        assertEquals(listOf("127.0.0.7"), installer.state.value.tvs.map { it.ip })
    }
}
