/*
 * Hosts the whole UI in one Compose tree: one InstallerViewModel is shared by the home, install
 * and remote screens, and a saved screen value picks which of them is drawn. Moving between
 * screens only changes that value, and back from any screen but home returns to home.
 */
package com.example.tizenxupertvinstaller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.tizenxupertvinstaller.ui.main.HomeScreen
import com.example.tizenxupertvinstaller.ui.main.InstallScreen
import com.example.tizenxupertvinstaller.ui.main.InstallerViewModel
import com.example.tizenxupertvinstaller.ui.remote.RemoteScreen
import com.example.tizenxupertvinstaller.ui.theme.TizenXuperTVInstallerTheme

/** Inicio: la pantalla principal, y desde ella la instalación o el control remoto. */
class MainActivity : ComponentActivity() {
    /**
     * These are the only three values the when below switches over; being an enum lets
     * rememberSaveable store it across recreation.
     */
    private enum class Screen { Home, Install, Remote }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TizenXuperTVInstallerTheme {
                // viewModel() is scoped to this activity, so all three screens read and change the
                // same installer state, and it survives configuration changes.
                val installer: InstallerViewModel = viewModel()
                // Starts at Home and is kept across rotation and process recreation.
                var screen by rememberSaveable { mutableStateOf(Screen.Home) }
                // One lambda serves both the back handler and each sub-screen's onBack.
                val home = { screen = Screen.Home }
                // Declared before the screens, so a back handler inside them (the sign-in) wins.
                BackHandler(enabled = screen != Screen.Home, onBack = home)
                when (screen) {
                    Screen.Home -> HomeScreen(installer, onInstall = { screen = Screen.Install }, onRemote = { screen = Screen.Remote })
                    Screen.Install -> InstallScreen(installer, onBack = home)
                    Screen.Remote -> RemoteScreen(installer, onBack = home)
                }
            }
        }
    }
}
