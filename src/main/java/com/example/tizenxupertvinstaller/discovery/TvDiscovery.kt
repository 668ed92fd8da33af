package com.example.tizenxupertvinstaller.discovery

import android.text.Html
import com.example.tizenxupertvinstaller.net.LocalNetwork
import com.example.tizenxupertvinstaller.net.readUpTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Discovers TVs on the local network. */
object TvDiscovery {

    const val SDB_PORT = 26101
    const val REST_PORT = 8001

    // Subnet sweep: a short socket timeout with several hosts probed at once.
    private const val SCAN_CONNECT_TIMEOUT_MS = 800
    private const val SCAN_PARALLELISM = 16

    // Single-address probe: a little more generous.
    private const val PROBE_CONNECT_TIMEOUT_MS = 2_000

    /**
     * Scan for TVs. Returns the remembered TV when it still answers, otherwise every TV found on
     * the local subnet (sorted by host octet).
     */
    suspend fun scan(
        local: LocalNetwork,
        remembered: String? = null,
        onFound: (TvInfo) -> Unit,
    ): List<TvInfo> = withContext(Dispatchers.IO) {
        // A TV at the remembered IP short-circuits the full sweep.
        if (remembered != null) {
            // A remembered host must also pass isTv. Otherwise the full sweep runs, unless the
            // network is an emulator's.
            val trusted = probe(local, remembered, PROBE_CONNECT_TIMEOUT_MS)
            if (trusted != null && isTv(trusted)) {
                onFound(trusted)
                return@withContext listOf(trusted)
            }
        }
        // An emulator's internal network is not swept.
        if (isEmulatorNetwork(local)) return@withContext emptyList()
        // Sweep the local network's prefix.
        sweep(local, local.prefix, onFound)
    }

    /** True when [local] is an emulator's internal network (10.0.2.x / 10.0.3.x). */
    fun isEmulatorNetwork(local: LocalNetwork): Boolean =
        local.prefix == "10.0.2" || local.prefix == "10.0.3"

    private suspend fun sweep(
        local: LocalNetwork,
        prefix: String,
        onFound: (TvInfo) -> Unit,
    ): List<TvInfo> = coroutineScope {
        // At most 16 hosts are probed at once, each opening two sockets. If every host times out,
        // that is about 16 rounds of 800 ms, roughly 13 s.
        val semaphore = Semaphore(SCAN_PARALLELISM)
        val ownHost = if (prefix == local.prefix) local.ip.substringAfterLast('.').toIntOrNull() else null
        val hosts = (1..254).filter { it != ownHost }
        hosts.map { host ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    val tv = probe(local, "$prefix.$host", SCAN_CONNECT_TIMEOUT_MS)
                    if (tv != null && isTv(tv)) {
                        // onFound may run on several IO threads at once and in completion order,
                        // not host order.
                        onFound(tv)
                        tv
                    } else null
                }
            }
        }.awaitAll().filterNotNull().sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }
    }

    /** Re-probe a single known device; a bare entry for [ip] when nothing answers. */
    suspend fun refresh(local: LocalNetwork, ip: String): TvInfo =
        withContext(Dispatchers.IO) {
            // This entry is not checked with isTv, so a silent host still yields a bare entry.
            probe(local, ip, PROBE_CONNECT_TIMEOUT_MS) ?: TvInfo(ip = ip)
        }

    /** A host is treated as a TV when either signal is present. */
    internal fun isTv(tv: TvInfo): Boolean = tv.sdbOpen || tv.modelName != null

    /** Probe a single address. Returns null when neither the SDB nor REST port is open. */
    internal suspend fun probe(local: LocalNetwork, ip: String, connectTimeoutMs: Int): TvInfo? =
        coroutineScope {
            // Run both port probes in parallel so a single host costs one timeout, not two.
            val restDeferred = async(Dispatchers.IO) { local.isPortOpen(ip, REST_PORT, connectTimeoutMs) }
            val sdbDeferred = async(Dispatchers.IO) { local.isPortOpen(ip, SDB_PORT, connectTimeoutMs) }
            val restOpen = restDeferred.await()
            val sdbOpen = sdbDeferred.await()
            if (!restOpen && !sdbOpen) return@coroutineScope null

            var tv = TvInfo(ip = ip, restOpen = restOpen, sdbOpen = sdbOpen)
            if (restOpen) {
                // If the REST read fails, the entry keeps its port flags without device details.
                readRestApi(local, tv)?.let { tv = it }
            }
            tv
        }

    /** Read model/name/developerMode from the TV's REST API root. Null on any failure. */
    internal fun readRestApi(local: LocalNetwork, base: TvInfo): TvInfo? { return try {
        val connection = (local.openConnection(URL("http://${base.ip}:$REST_PORT/api/v2/"))
                as HttpURLConnection).apply {
            connectTimeout = 2_000
            readTimeout = 3_000
        }
        try {
            // Returning here still runs the finally block, so the connection is always
            // disconnected.
            if (connection.responseCode != 200) return null
            // Bound the response size.
            val body = connection.inputStream.use { stream ->
                stream.readUpTo(256 * 1024).toString(Charsets.UTF_8)
            }
            if (!body.trimStart().startsWith("{")) return null
            val device = JSONObject(body).optJSONObject("device") ?: return null
            // optString gives "" for missing keys, and ifBlank turns that into null.
            base.copy(
                modelName = device.optString("modelName").ifBlank { null },
                // Decode HTML entities in the device name for display.
                name = device.optString("name").ifBlank { null }
                    ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() },
                developerMode = device.optString("developerMode").ifBlank { null },
                developerIp = device.optString("developerIP").ifBlank { null },
            )
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        null
    } }
}
