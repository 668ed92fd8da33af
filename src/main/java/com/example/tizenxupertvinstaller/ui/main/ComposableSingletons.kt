/*
 * Groups the main screen's fixed icon and text content as lambda values under a nested object,
 * with colors and weights taken from the theme.
 */
package com.example.tizenxupertvinstaller.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.tizenxupertvinstaller.ui.theme.colorBad
import com.example.tizenxupertvinstaller.ui.theme.textMain
import com.example.tizenxupertvinstaller.ui.theme.textMuted

/**
 * Lambdas estables compartidas entre recomposiciones (evita recrear el objeto función
 * en cada frame y, con ello, que "salte" la recomposición de los composables que las
 * reciben).
 */
object ComposableSingletons {
    /**
     * Holds the main screen's lambdas; each property is initialized once, when this object is
     * first accessed.
     */
    object MainScreen {
        val installIconContent: @Composable () -> Unit = { InstallIcon() }

        val remoteIconContent: @Composable () -> Unit = { RemoteIcon() }

        /**
         * Bold and in the main text color, unlike the muted replacement notice below.
         */
        val confirmDeleteText: @Composable () -> Unit = {
            Text(
                text = "¿Borrar TizenXuper TV del televisor?",
                color = textMain,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Says that installing with this certificate requires uninstalling the app on the TV,
         * lists the data lost, and uses a 20 sp line height on 14 sp text to space the bullet
         * lines.
         */
        val replaceInfoText: @Composable () -> Unit = {
            Text(
                text = "Para instalarla con este certificado hay que desinstalar la que ya está en el televisor. Se perderá todo lo guardado en ese televisor y no se puede recuperar:\n\n" +
                    "• Historial y progreso de películas y series\n" +
                    "• Mi lista y canales favoritos\n" +
                    "• Perfiles y ajustes\n" +
                    "• La sesión de Telegram (tendrás que volver a iniciarla)\n\n" +
                    "Si ya usas la app, no hace falta: se actualiza sola.",
                color = textMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }

        /**
         * Declared with a RowScope receiver, so it fits slots whose content runs inside a row;
         * colorBad marks this destructive choice.
         */
        val deleteAndInstallText: @Composable RowScope.() -> Unit = {
            Text("Sí, borrar e instalar", color = colorBad, fontWeight = FontWeight.Bold)
        }

        /**
         * Neutral counterpart to the delete option, in the main text color with the lighter
         * SemiBold weight.
         */
        val cancelText: @Composable RowScope.() -> Unit = {
            Text("Cancelar", color = textMain, fontWeight = FontWeight.SemiBold)
        }
    }
}
