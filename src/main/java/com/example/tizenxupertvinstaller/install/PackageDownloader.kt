/*
 * Downloads the TV package and describes it. The release metadata comes from the latest release,
 * or from the newest of the recent releases when beta is set. A .wgt asset is chosen in three
 * passes of decreasing strictness, with the relay endpoint as a fallback. The file is streamed
 * into cacheDir with progress callbacks, and then its config.xml is read from the zip to get the
 * application and package ids. Every request goes through openGet, which checks the HTTP status
 * before any body is read.
 */
package com.example.tizenxupertvinstaller.install

import com.example.tizenxupertvinstaller.net.readUpTo
import com.example.tizenxupertvinstaller.net.settingUrl
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

object PackageDownloader {
    private const val LATEST_RELEASE = "https://api.github.com/repos/example-owner/example-repo/releases/latest"
    private const val RECENT_RELEASES = "https://api.github.com/repos/example-owner/example-repo/releases?per_page=10"
    private const val RELAY_RELEASE = "https://release-relay.example/api/release"
    private const val ASSET_NAME = "TizenXuperTV.wgt"
    private const val DEFAULT_APP_ID = "XuperTVapp.XuperTV"
    private const val DEFAULT_PACKAGE_ID = "XuperTVapp"

    /**
     * Blocks the calling thread for all network and file I/O; onProgress receives bytes written so
     * far and the reported total length.
     */
    fun download(
        cacheDir: File,
        beta: Boolean = false,
        onProgress: (Long, Long) -> Unit,
    ): TvPackage {
        var version = "desconocida"
        // Any exception here, whether from HTTP, JSON or a missing release, turns into null so the
        // relay is tried next; version may already hold the release tag by then.
        var assetUrl = try {
            val release = if (beta) {
                newest(JSONArray(String(httpGet(RECENT_RELEASES))))
            } else {
                JSONObject(String(httpGet(LATEST_RELEASE)))
            }
            version = release.optString("tag_name").ifBlank { version }
            val assets = release.optJSONArray("assets")

            // Returns the first asset whose name has both the prefix and the postfix; an empty
            // postfix matches every name, so pass 2 accepts any file ending.
            fun findAsset(namePrefix: String, namePostfix: String): String? {
                if (assets == null) return null
                for (i in 0 until assets.length()) {
                    val asset = assets.getJSONObject(i)
                    val assetName = asset.optString("name")
                    if (assetName.startsWith(namePrefix) && assetName.endsWith(namePostfix)) {
                        return asset.optString("browser_download_url")
                    }
                }
                return null
            }

            // 1. Exact match
            var url: String? = null
            if (assets != null) {
                for (i in 0 until assets.length()) {
                    val asset = assets.getJSONObject(i)
                    if (asset.optString("name") == ASSET_NAME) {
                        url = asset.optString("browser_download_url")
                        break
                    }
                }
            }
            // 2. Any asset whose name starts with TizenXuperTV
            if (url.isNullOrBlank()) {
                // For example "TizenXuperTV-1.2.wgt" is found here when no asset is named exactly
                // TizenXuperTV.wgt.
                url = findAsset("TizenXuperTV", "")
            }
            // 3. Last resort: match on the name suffix only
            if (url.isNullOrBlank()) {
                if (assets != null) {
                    for (i in 0 until assets.length()) {
                        val asset = assets.getJSONObject(i)
                        val assetName = asset.optString("name")
                        // Takes the first .wgt asset in list order, whatever its name.
                        if (assetName.endsWith(".wgt")) {
                            url = asset.optString("browser_download_url")
                            break
                        }
                    }
                }
            }
            url
        } catch (_: Exception) {
            null
        }

        if (assetUrl.isNullOrBlank()) {
            try {
                val relay = JSONObject(String(httpGet(RELAY_RELEASE)))
                // Version prefers "version", then "tag", and otherwise keeps whatever value was
                // set before.
                version = relay.optString("version").ifBlank { relay.optString("tag") }.ifBlank { version }
                assetUrl = relay.optString("url").takeUnless { it.isBlank() }
            } catch (_: Exception) {
                // Both sources failed — handled below
            }
        }
        val url = assetUrl
        if (url.isNullOrBlank()) {
            throw IOException("No se encontró ningún paquete .wgt en la última versión de TizenXuper TV.")
        }

        // The file name is fixed, so each download overwrites the previous one in cacheDir.
        val output = File(cacheDir, ASSET_NAME)
        val connection = openGet(url)
        try {
            // HttpURLConnection reports -1 when the server sends no length, and that value is
            // passed on to onProgress as the total.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                output.outputStream().use { fileOutput ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        fileOutput.write(buffer, 0, read)
                        downloaded += read
                        // Called once per chunk read, each at most 64 KiB, so the number of calls
                        // grows with file size.
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally {
            // Runs even when reading or writing throws, so the connection is released on failure
            // too.
            connection.disconnect()
        }
        return inspect(version, output)
    }

    /** Newest published (non-draft) release among [list], by tag_name. */
    private fun newest(list: JSONArray): JSONObject {
        // Skips drafts and entries with blank tags; on equal versions the earlier entry stays,
        // since the comparison must be strictly positive. For example v1.10 beats v1.9 because the
        // components 1,10 versus 1,9 give 10-9=1.
        var best: JSONObject? = null
        for (i in 0 until list.length()) {
            val r = list.optJSONObject(i) ?: continue
            if (r.optBoolean("draft")) continue
            if (r.optString("tag_name").isBlank()) continue
            if (best == null || ReleaseVersions.compare(r.optString("tag_name"), best.optString("tag_name")) > 0) {
                best = r
            }
        }
        return best ?: throw IOException("GitHub no tiene ninguna versión publicada.")
    }

    private fun inspect(version: String, file: File): TvPackage {
        val config = try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry("config.xml")
                    ?: throw IOException("El paquete descargado no tiene config.xml.")
                String(zip.getInputStream(entry).use { it.readUpTo(1024 * 1024) })
            }
        } catch (error: ZipException) {
            throw IOException("El archivo descargado no es un paquete .wgt válido.", error)
        }
        // Only the first tizen:application start tag is examined; if none is found, app is empty
        // and both ids fall back to their defaults.
        val app = Regex("<tizen:application\\b[^>]*>").find(config)?.value.orEmpty()
        // Attributes are matched by name, so their order inside the tag does not matter.
        val appId = Regex("""\bid="([^"]+)"""").find(app)?.groupValues?.get(1) ?: DEFAULT_APP_ID
        val packageId = Regex("""\bpackage="([^"]+)"""").find(app)?.groupValues?.get(1) ?: DEFAULT_PACKAGE_ID
        return TvPackage(version, file, appId, packageId)
    }

    private fun httpGet(url: String): ByteArray {
        val connection = openGet(url)
        try {
            // The 4 MiB figure is the limit given to readUpTo for metadata responses.
            return connection.inputStream.use { it.readUpTo(4 * 1024 * 1024) }
        } finally {
            connection.disconnect()
        }
    }

    private fun openGet(url: String): HttpURLConnection =
        (URL(settingUrl(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "TizenXuperTVInstaller")
            setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream")
            // Reading responseCode sends the request, so the caller only ever receives a
            // connection whose status is in 200..299; 403 and 429 are reported as rate limiting.
            when (responseCode) {
                403, 429 -> throw IOException("GitHub limitó las solicitudes. Espera unos minutos e inténtalo de nuevo.")
                in 200..299 -> Unit
                else -> throw IOException("GitHub respondió con el código $responseCode.")
            }
        }
}
