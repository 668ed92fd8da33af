package com.example.tizenxupertvinstaller.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * STAND-IN for a Samsung Tizen TV on this machine (no real TV is reachable here). Each instance
 * listens on its own loopback address (127.0.0.2, 127.0.0.3, …) and only there:
 * - REST on 8001: `GET /api/v2/` answers the device JSON, `POST /api/v2/applications/<id>` opens
 *   that app;
 * - SDB on 26101 ([SdbServer]): the frame protocol, the shell commands, the file push and the
 *   install, which checks the package as a TV does ([WgtCheck]);
 * - the remote-control channel on 8002 ([RemoteChannel]).
 * Its settings can change while it runs, as the user would change them on the TV.
 */
class StandInTv(
    val address: String,
    @Volatile var modelName: String = "QE55Q60T",
    @Volatile var name: String = "[TV] Samsung Q60",
    @Volatile var developerMode: Boolean = true,
    /** The TV's Host PC IP: the one address it accepts SDB connections from. */
    @Volatile var hostPcIp: String = "127.0.0.1",
    val duid: String = "AB" + address.replace(".", "").padStart(12, '0'),
) : AutoCloseable {
    /** How long the REST API takes to answer: a TV that is slow to wake. */
    @Volatile var answerDelayMs: Long = 0

    /** False for a TV that lets the phone connect but refuses to run its commands. */
    @Volatile var commandsAllowed: Boolean = true

    /** A TV with no room left for another app. */
    @Volatile var full: Boolean = false

    /** Apps on the TV, by app id. */
    val apps: MutableMap<String, TvApp> = java.util.concurrent.ConcurrentHashMap()

    /** App ids opened on the TV, in order. */
    val launched: MutableList<String> = CopyOnWriteArrayList()

    private val rest = HttpServer.create(InetSocketAddress(address, 8001), 0).apply {
        createContext("/api/v2/") { exchange -> exchange.use { answerRest(it) } }
        start()
    }
    val sdb = SdbServer(this)
    val remote = RemoteChannel(address)

    /** Whether the SDB port accepts connections; a TV that needs a restart has it closed. */
    var sdbOpen: Boolean
        get() = sdb.isOpen
        set(open) = if (open) sdb.open() else sdb.shutDown()

    init {
        sdbOpen = true
    }

    private fun answerRest(exchange: HttpExchange) {
        Thread.sleep(answerDelayMs)
        val path = exchange.requestURI.path
        val (code, body) = when {
            exchange.requestMethod == "GET" && path == "/api/v2/" -> 200 to JSONObject()
                .put("device", JSONObject()
                    .put("modelName", modelName)
                    .put("name", name)
                    .put("developerMode", if (developerMode) "1" else "0")
                    .put("developerIP", if (developerMode) hostPcIp else ""))
                .put("name", name)
                .toString()
            exchange.requestMethod == "POST" && path.startsWith("/api/v2/applications/") -> {
                val appId = path.removePrefix("/api/v2/applications/")
                if (appId in apps) {
                    launched += appId
                    200 to "true"
                } else 404 to """{"message":"app not installed"}"""
            }
            else -> 404 to "{}"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        rest.stop(0)
        sdb.shutDown()
        remote.close()
    }
}

/** An app installed on the stand-in TV; [authorCertificate] is the base64 author leaf it was signed with. */
data class TvApp(
    val appId: String,
    val version: String,
    val installDate: String = "2026-12-01 10:00:00",
    val authorCertificate: String? = null,
)
