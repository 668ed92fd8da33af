/*
 * Runs one install over SDB in a fixed order: connect, read the TV's tool path, push the optional
 * device profile and then the package, optionally uninstall the current app, run the installer,
 * and finally launch the app. onProgress gets a fraction only while uploading and null in every
 * other stage, and onLog gets readable lines. Because the SdbClient sits in use, it is closed on
 * every exit, including the two exceptions thrown for a rejected install.
 */
package com.example.tizenxupertvinstaller.install

import com.example.tizenxupertvinstaller.discovery.TvDiscovery
import com.example.tizenxupertvinstaller.net.LocalNetwork
import com.example.tizenxupertvinstaller.sdb.SdbClient
import java.io.File

/**
 * Installs a signed .wgt on the TV over SDB: push it to the TV's tool folder, run the TV's
 * installer, then open the app. Throws [AuthorMismatchException], [TvInstallException] or
 * SdbException.
 */
object TvInstaller {
    /**
     * Reported in this order; INSTALLING and OPENING come only after the upload has finished.
     */
    enum class Stage { CONNECTING, UPLOADING, INSTALLING, OPENING }

    fun install(
        net: LocalNetwork,
        tvIp: String,
        wgt: File,
        appId: String,
        pkgId: String,
        allowAuthorReplace: Boolean,
        profileXml: ByteArray?,
        onProgress: (Stage, Float?) -> Unit,
        onLog: (String) -> Unit,
    ) {
        onProgress(Stage.CONNECTING, null)
        // Sockets come from the Wi-Fi network's factory, so the connection to the TV goes out over
        // Wi-Fi.
        SdbClient(tvIp, TvDiscovery.SDB_PORT, 15000, net.socketFactory()).use { sdb ->
            sdb.connect()
            // The capability output names the SDK tool path, and files are staged in its tmp
            // subfolder; for a tool path P the package lands at P/tmp/<pkgId>.wgt.
            val folder = InstallOutput.sdkToolpath(sdb.runShell("0 capability")) + "/tmp"
            if (profileXml != null) {
                sdb.pushBytes(profileXml, "$folder/device-profile.xml")
                onLog("Perfil de dispositivo enviado al televisor")
            }

            onProgress(Stage.UPLOADING, 0f)
            val remotePath = "$folder/$pkgId.wgt"
            // The whole file is read into memory first. The callback turns sent and total into a
            // fraction; for example, 512 of 2048 bytes gives 0.25.
            sdb.pushBytes(wgt.readBytes(), remotePath) { sent, total ->
                onProgress(Stage.UPLOADING, sent.toFloat() / total)
            }
            onLog("Paquete enviado a $remotePath")

            onProgress(Stage.INSTALLING, null)
            // Removing the app first lets a package from another author take its place. The
            // uninstall output is only logged, never checked.
            if (allowAuthorReplace) {
                onLog("Desinstalando $appId: ${sdb.runShell("0 vd_appuninstall $appId", 120000).trim()}")
            }
            // Success is judged from the output text by InstallOutput, not from an exit status.
            val output = sdb.runShell("0 vd_appinstall $pkgId $remotePath", 300000)
            if (!InstallOutput.succeeded(output)) {
                if (InstallOutput.failed(output)) onLog("El televisor rechazó la instalación: ${InstallOutput.errorLine(output)}")
                // -12: the app on the TV was signed with another author certificate.
                if (!allowAuthorReplace && ("[118, -12]" in output || "118012" in output)) {
                    // This is reached only when replacing was not allowed. Any other failure, or
                    // this one after an uninstall, ends in TvInstallException.
                    throw AuthorMismatchException(output)
                }
                throw TvInstallException(output)
            }
            onLog("TizenXuper TV instalada en el televisor")

            onProgress(Stage.OPENING, null)
            // The launch output is logged but not checked.
            onLog("Abriendo $appId: ${sdb.runShell("0 was_execute $appId").trim()}")
        }
    }
}
