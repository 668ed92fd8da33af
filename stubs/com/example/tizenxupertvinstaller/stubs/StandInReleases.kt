package com.example.tizenxupertvinstaller.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for the GitHub releases API and the release relay that PackageDownloader reads, on
 * 127.0.0.1 at a free port: the latest release, the recent releases (a newer pre-release and a
 * draft among them), the relay's answer, and the .wgt assets, each a small TizenXuper TV package
 * built on request with its version in config.xml.
 */
class StandInReleases : AutoCloseable {
    /** The latest release carries no .wgt asset, so the app has to ask the relay. */
    @Volatile var latestWithoutWgt = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The origin to put in the app's `tizenxuper.origin.<host>` settings. */
    val origin = "http://127.0.0.1:${server.address.port}"

    /** Tag, pre-release, draft: newest first by date, as GitHub lists them. */
    val releases = listOf(
        Triple("v2.0.0", false, true),
        Triple("v1.9.0-beta.3", true, false),
        Triple("v1.10.0-beta.1", true, false),
        Triple(LATEST, false, false),
        Triple("v1.4.1", false, false),
    )

    private fun release(tag: String, prerelease: Boolean, draft: Boolean) = JSONObject()
        .put("tag_name", tag).put("prerelease", prerelease).put("draft", draft)
        .put("assets", JSONArray().apply {
            put(asset(tag, "notes.txt"))
            if (!(latestWithoutWgt && tag == LATEST)) put(asset(tag, "TizenXuperTV.wgt"))
        })

    private fun asset(tag: String, name: String) =
        JSONObject().put("name", name).put("browser_download_url", "$origin/download/$tag/$name")

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body: ByteArray? = when {
            path == "$REPO/releases/latest" -> release(LATEST, false, false).toString().toByteArray()
            path == "$REPO/releases" -> JSONArray(releases.map { (tag, pre, draft) -> release(tag, pre, draft) }).toString().toByteArray()
            path == "/api/release" -> JSONObject().put("version", LATEST).put("url", "$origin/download/$LATEST/TizenXuperTV.wgt").toString().toByteArray()
            path.startsWith("/download/") && path.endsWith(".wgt") -> wgt(path.split('/')[2])
            path.startsWith("/download/") -> "Notas de la versión".toByteArray()
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    /** A TizenXuper TV web app package whose config.xml names [tag]'s version. */
    private fun wgt(tag: String): ByteArray {
        val version = tag.removePrefix("v").substringBefore('-')
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("config.xml", """<?xml version="1.0" encoding="UTF-8"?>
                |<widget xmlns="http://www.w3.org/ns/widgets" xmlns:tizen="http://tizen.org/ns/widgets" id="http://xupertv.example/tv" version="$version">
                |    <tizen:application id="XuperTVapp.XuperTV" package="XuperTVapp" required_version="3.0"/>
                |    <content src="index.html"/>
                |    <name>TizenXuper TV</name>
                |</widget>
                |""".trimMargin())
            put("index.html", "<!DOCTYPE html><html><body><h1>TizenXuper TV $tag</h1></body></html>")
            put("js/app.js", "console.log('TizenXuper TV $tag');")
        }
        return out.toByteArray()
    }

    override fun close() = server.stop(0)

    companion object {
        const val LATEST = "v1.4.2"
        private const val REPO = "/repos/example-owner/example-repo"
    }
}
