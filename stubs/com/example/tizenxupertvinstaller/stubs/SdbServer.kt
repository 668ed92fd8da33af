package com.example.tizenxupertvinstaller.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * STAND-IN for the TV's SDB daemon (port 26101) of a [StandInTv]: the 24-byte frame protocol
 * (CNXN handshake, OPEN/OKAY/WRTE/CLSE streams), `shell:` commands in the TV's `0 <command>` form
 * and the `sync:` file push. Only connections from the TV's Host PC IP are served; any other peer
 * is cut off at once.
 */
class SdbServer(private val tv: StandInTv) {
    /** Files pushed to the TV, by path. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()

    @Volatile private var server: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    val isOpen: Boolean get() = server != null

    @Synchronized
    fun open() {
        if (server != null) return
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(tv.address), PORT))
        }
        server = socket
        thread(isDaemon = true, name = "stand-in-sdb-${tv.address}") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                clients += client
                thread(isDaemon = true) { client.use { serve(it) }; clients -= client }
            }
        }
    }

    @Synchronized
    fun shutDown() {
        server?.close()
        server = null
        clients.forEach { it.close() }
    }

    private fun serve(client: Socket) {
        if (client.inetAddress.hostAddress != tv.hostPcIp) return
        val input = DataInputStream(client.getInputStream().buffered())
        val output = client.getOutputStream().buffered()
        var nextId = 1
        val syncs = HashMap<Int, SyncStream>()
        try {
            while (true) {
                val frame = readFrame(input)
                when (frame.cmd) {
                    CNXN -> send(output, CNXN, VERSION, MAX_DATA, "device::stand-in\u0000".toByteArray())
                    OPEN -> {
                        val service = String(frame.payload).trimEnd('\u0000')
                        val id = nextId++
                        send(output, OKAY, id, frame.arg0)
                        when {
                            service.startsWith("shell:") -> {
                                val reply = shell(service.removePrefix("shell:")).toByteArray()
                                reply.asList().chunked(MAX_DATA).forEach { send(output, WRTE, id, frame.arg0, it.toByteArray()) }
                                send(output, CLSE, id, frame.arg0)
                            }
                            service == "sync:" -> syncs[frame.arg0] = SyncStream(id)
                            else -> send(output, CLSE, id, frame.arg0)
                        }
                    }
                    WRTE -> {
                        val sync = syncs[frame.arg0] ?: continue
                        send(output, OKAY, sync.id, frame.arg0)
                        sync.receive(frame.payload)?.let { send(output, WRTE, sync.id, frame.arg0, it) }
                    }
                    CLSE -> syncs.remove(frame.arg0)
                }
            }
        } catch (_: Exception) {
            // The phone closed the connection.
        }
    }

    /** The TV's answer to a shell command. */
    internal fun shell(command: String): String {
        val args = command.trim().split(Regex("\\s+"))
        if (args.firstOrNull() != "0") return "sh: $command: command not found\n"
        if (!tv.commandsAllowed) return "spawn: $command: Operation not permitted\n"
        return when (args.getOrNull(1)) {
            "getduid" -> tv.duid + "\n"
            "vd_applist" -> tv.apps.values.joinToString("") { app ->
                "------------------------------\n" +
                    "app_tizen_id = ${app.appId}\napp_title = ${app.appId.substringAfter('.')}\n" +
                    "app_version = ${app.version}\ninstall_date = ${app.installDate}\n"
            } + "------------------------------\n"
            "capability" -> "secure_protocol:disabled\nsdk_toolpath:$TOOLPATH\ncan_launch:tv-samsung\n"
            "vd_appinstall" -> install(args.getOrNull(2).orEmpty(), args.getOrNull(3).orEmpty())
            "vd_appuninstall" -> if (tv.apps.remove(args.getOrNull(2)) != null) "uninstall completed\n" else "uninstall failed [118, -1]\n"
            "was_execute" -> if (args.getOrNull(2) in tv.apps) {
                tv.launched += args[2]
                "result: launched\n"
            } else "result: failed, app not installed\n"
            else -> "spawn: ${args.getOrNull(1)}: not permitted\n"
        }
    }

    private fun install(packageId: String, path: String): String {
        val wgt = files[path] ?: return "install failed [118, -1]: $path not found\n"
        if (tv.full) return "processing result : not enough storage [116, -1]\ninstall failed\n"
        val check = try {
            WgtCheck(wgt).also { it.verify(tv.duid) }
        } catch (e: Exception) {
            return "processing result : signature error [118, -1]: ${e.message}\ninstall failed\n"
        }
        if (check.packageId != packageId) return "install failed [118, -1]: package ${check.packageId} is not $packageId\n"
        val installed = tv.apps[check.appId]
        if (installed?.authorCertificate != null && installed.authorCertificate != check.author) {
            return "processing result : author certificate does not match the installed app [118, -12]\ninstall failed\n"
        }
        // Every install gets the same fixed install_date, whereas a TV records when the app was
        // installed.
        tv.apps[check.appId] = TvApp(check.appId, check.version, "2026-12-16 12:00:00", check.author)
        return "installing[${check.appId}] val[100]\nspend time for pkgcmd is [1]ms\ninstall completed\n"
    }

    /** One `sync:` stream: SEND <path>,<mode> / DATA / DONE packets, split across WRTE frames. */
    private inner class SyncStream(val id: Int) {
        private val pending = ByteArrayOutputStream()
        private var path = ""
        private val data = ByteArrayOutputStream()

        /** Takes a WRTE payload; returns the status packet once the file is complete. */
        fun receive(payload: ByteArray): ByteArray? {
            pending.write(payload)
            while (true) {
                val bytes = pending.toByteArray()
                if (bytes.size < 8) return null
                val header = ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN)
                val packet = header.int
                val length = header.int
                val body = if (packet == DONE) 0 else length
                if (bytes.size < 8 + body) return null
                pending.reset()
                pending.write(bytes, 8 + body, bytes.size - 8 - body)
                // Only SEND, DATA and DONE are handled. Other sync requests, such as STAT, RECV,
                // LIST or QUIT, get a FAIL with no message, unlike the adb-style sync protocol,
                // where they are valid and FAIL carries text. The mode after the comma in SEND and
                // the timestamp that DONE carries in its length field are dropped.
                when (packet) {
                    SEND -> path = String(bytes, 8, length).substringBeforeLast(',')
                    DATA -> data.write(bytes, 8, length)
                    DONE -> {
                        files[path] = data.toByteArray()
                        data.reset()
                        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(OKAY).putInt(0).array()
                    }
                    else -> return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(FAIL).putInt(0).array()
                }
            }
        }
    }

    private class Frame(val cmd: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    private fun readFrame(input: DataInputStream): Frame {
        val header = ByteArray(24).also { input.readFully(it) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        val payload = ByteArray(buffer.int).also { input.readFully(it) }
        return Frame(cmd, arg0, arg1, payload)
    }

    private fun send(output: OutputStream, cmd: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val buffer = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(cmd).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).put(payload)
        output.write(buffer.array())
        output.flush()
    }

    companion object {
        const val PORT = 26101
        const val TOOLPATH = "/home/owner/share/tmp/sdk_tools"
        private const val CNXN = 0x4E584E43
        private const val OPEN = 0x4E45504F
        private const val OKAY = 0x59414B4F
        private const val CLSE = 0x45534C43
        private const val WRTE = 0x45545257
        private const val SEND = 0x444E4553
        private const val DATA = 0x41544144
        private const val DONE = 0x454E4F44
        private const val FAIL = 0x4C494146
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 256 * 1024
    }
}
