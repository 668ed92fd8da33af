package com.example.tizenxupertvinstaller.sdb

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.SocketFactory

/**
 * Minimal Android Debug Bridge (ADB protocol, SDB variant used by Samsung Tizen TVs)
 * speaker.
 *
 * Protocol: messages made of a 24-byte header (six little-endian uint32 values:
 * command, arg0, arg1, payload length, payload checksum and the bitwise NOT of
 * the command) followed by the optional payload.
 */
class SdbClient(
    private val host: String,
    private val port: Int = 26101,
    private val timeoutMs: Int = 15000,
    private val socketFactory: SocketFactory = SocketFactory.getDefault()
) : AutoCloseable {

    /**
     * These are null whenever no connection is open. Calls share one stream of frames and
     * nextLocalId, so they must not overlap.
     */
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var maxPayload = SDB_MAXDATA
    private var nextLocalId = 1

    data class Frame(val cmd: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /**
     * Runs [block], mapping transport failures to an [SdbException] with a
     * matching [SdbFailure]. An SdbException is rethrown untouched.
     */
    private inline fun <T> guard(block: () -> T): T {
        try {
            return block()
        } catch (e: SdbException) {
            throw e
        } catch (e: java.net.SocketTimeoutException) {
            // Distinguish whether the TCP connect itself timed out or the TV
            // accepted the connection but never answered.
            throw SdbException(
                if (input == null) SdbFailure.CONNECT_TIMEOUT else SdbFailure.NO_REPLY,
                e.message ?: "timeout",
                e
            )
        } catch (e: java.net.NoRouteToHostException) {
            throw SdbException(SdbFailure.UNREACHABLE, e.message ?: "no route to host", e)
        } catch (e: java.net.ConnectException) {
            // Unreachable codes (EHOSTUNREACH, ENETUNREACH) point at the IP;
            // anything else is treated as a refused connection.
            val msg = e.message ?: ""
            val reason = when {
                msg.contains("EHOSTUNREACH") || msg.contains("ENETUNREACH") ||
                    msg.contains("No route") -> SdbFailure.UNREACHABLE
                else -> SdbFailure.REFUSED
            }
            throw SdbException(reason, msg, e)
        } catch (e: java.io.EOFException) {
            throw SdbException(SdbFailure.RESET, e.message ?: "connection closed by the TV", e)
        } catch (e: java.net.SocketException) {
            // Only the unreachable text is told apart, anything else is a plain reset.
            val msg = e.message ?: ""
            val reason = when {
                msg.contains("EHOSTUNREACH") || msg.contains("ENETUNREACH") -> SdbFailure.UNREACHABLE
                else -> SdbFailure.RESET
            }
            throw SdbException(reason, msg, e)
        } catch (e: IOException) {
            throw SdbException(SdbFailure.RESET, e.message ?: "I/O error", e)
        }
    }

    /** Connects and completes the SDB handshake. Throws SdbException on failure. */
    fun connect() {
        guard {
            val s = socketFactory.createSocket()
            // The socket is stored before connecting so that close() can release it if connect()
            // throws.
            socket = s
            s.connect(InetSocketAddress(host, port), timeoutMs)
            // The read timeout is set only after the TCP connect, which has its own limit.
            // Handshake reads then wait at most timeoutMs.
            s.soTimeout = timeoutMs
            input = s.getInputStream()
            output = s.getOutputStream()

            // Handshake: the host initiates with CMD_CNXN.
            sendFrame(CMD_CNXN, SDB_VERSION, SDB_MAXDATA, "host::\u0000".toByteArray(Charsets.US_ASCII))
            // The loop has no iteration limit. It ends on CNXN, a protocol error, or a read
            // timeout.
            loop@ while (true) {
                val frame = readFrame()
                when (frame.cmd) {
                    CMD_CNXN -> {
                        // Payloads never exceed our own SDB_MAXDATA (262144). A larger offer is
                        // capped, and a zero or negative arg1 keeps the default.
                        if (frame.arg1 > 0) maxPayload = minOf(SDB_MAXDATA, frame.arg1)
                        break@loop
                    }
                    CMD_AUTH -> {
                        if (frame.arg0 == 1) { // token -> no key signature supported
                            // An AUTH of type 3 with a fixed name is sent in place of a signature.
                            // The loop then waits for the TV's next CNXN or AUTH.
                            sendFrame(CMD_AUTH, 3, 0, "tizenxuper-installer-key\u0000".toByteArray(Charsets.US_ASCII))
                        } else {
                            throw SdbException(SdbFailure.PROTOCOL, "Unknown SDB authentication request")
                        }
                    }
                    else -> throw SdbException(SdbFailure.PROTOCOL, "Unexpected frame while connecting: 0x${Integer.toHexString(frame.cmd)}")
                }
            }
        }
    }

    /**
     * Reads the TV's DUID with "0 getduid".
     *
     * Tries up to [attempts] times, reconnecting between attempts.
     */
    fun readDuid(attempts: Int = 3): String {
        var lastError = "empty reply"
        var deniedYet = false
        repeat(attempts) { attempt ->
            if (attempt > 0) {
                // Reconnect before each retry.
                close()
                Thread.sleep(500)
                // A failure here propagates out of readDuid at once, with no further attempts.
                connect()
            }
            // Only the first non-blank line is checked, trimmed, against DUID_REGEX.
            val line = runShell("0 getduid")
                .lineSequence()
                .firstOrNull { !it.isNullOrBlank() }
                ?.trim()
                .orEmpty()
            if (line.matches(DUID_REGEX)) return line
            lastError = if (line.isEmpty()) "empty reply" else "unexpected reply '$line'"
            // Remember whether the last reply was a permission error.
            deniedYet = isDeniedReply(line)
        }
        // DENIED is reported only when the final attempt's reply was a permission error. With
        // attempts of 0 or less nothing runs, and PROTOCOL "empty reply" is thrown.
        throw SdbException(
            if (deniedYet) SdbFailure.DENIED else SdbFailure.PROTOCOL,
            "Could not read a valid DUID: $lastError"
        )
    }

    override fun close() {
        // close() swallows close errors and can be called repeatedly. Clearing input makes later
        // reads fail with RESET "Socket closed".
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        input = null
        output = null
    }

    // ----- Frames ------------------------------------------------------------

    private fun sendFrame(cmd: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        var checksum = 0L
        for (b in payload) checksum += (b.toInt() and 0xFF).toLong()
        val buf = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(cmd)
        buf.putInt(arg0)
        buf.putInt(arg1)
        buf.putInt(payload.size)
        // The checksum is the sum of the unsigned payload bytes, kept to the low 32 bits. For
        // example, bytes 0xFF and 0x01 give 256.
        buf.putInt((checksum and 0xFFFFFFFFL).toInt())
        // The magic field is the bitwise NOT of the command, so CNXN 0x4E584E43 is sent as
        // 0xB1A7B1BC.
        buf.putInt(cmd.inv())
        buf.put(payload)
        output?.write(buf.array())
        output?.flush()
    }

    private fun readExact(n: Int): ByteArray {
        val inp = input ?: throw SdbException(SdbFailure.RESET, "Socket closed")
        val out = ByteArray(n)
        var read = 0
        while (read < n) {
            // read may return fewer bytes than requested, so the loop repeats until n bytes
            // arrive. A return of -1 becomes EOFException, which callers map to RESET.
            val r = inp.read(out, read, n - read)
            if (r < 0) throw java.io.EOFException("The TV closed the SDB connection")
            read += r
        }
        return out
    }

    private fun readFrame(): Frame {
        val header = ByteBuffer.wrap(readExact(24)).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = header.int
        val arg0 = header.int
        val arg1 = header.int
        val len = header.int
        header.int // checksum (not verified)
        header.int // magic
        // 4_194_304 bytes is 4 MiB. Larger frames are rejected before their payload is read.
        if (len > 4_194_304) throw SdbException(SdbFailure.PROTOCOL, "SDB frame too large ($len bytes)")
        val payload = if (len > 0) readExact(len) else ByteArray(0)
        return Frame(cmd, arg0, arg1, payload)
    }

    // ----- Shell -------------------------------------------------------------

    /**
     * Runs `shell:<command>` and returns its output.
     */
    fun runShell(command: String, timeout: Int = 30000): String {
        return guard {
            // This timeout stays on the socket after return, until the next call changes it.
            socket?.soTimeout = timeout
            // Each stream gets a fresh local id, so frames belonging to earlier streams do not
            // match.
            val localId = nextLocalId++
            var remoteId: Int? = null
            sendFrame(CMD_OPEN, localId, 0, "shell:$command\u0000".toByteArray(Charsets.UTF_8))

            val result = ByteArrayOutputStream()
            while (true) {
                val f = readFrame()
                if (f.cmd == CMD_OKAY && f.arg1 == localId) {
                    remoteId = f.arg0
                } else if (f.cmd == CMD_WRTE && f.arg1 == localId) {
                    remoteId = f.arg0
                    result.write(f.payload)
                    // Every WRTE must be answered with OKAY, otherwise the TV sends no further
                    // output on this stream.
                    sendFrame(CMD_OKAY, localId, remoteId, ByteArray(0)) // ack to keep receiving
                } else if (f.cmd == CMD_CLSE && (f.arg1 == localId || (remoteId != null && f.arg0 == remoteId))) {
                    if (remoteId != null) sendFrame(CMD_CLSE, localId, remoteId, ByteArray(0))
                    break
                }
                // Any other frame ignored.
            }
            // Output is decoded only after the whole stream is collected, so a UTF-8 character
            // split across two WRTE frames still decodes correctly.
            result.toString("UTF-8")
        }
    }

    // ----- sync (file push) ---------------------------------------------------

    /** Extracts the human readable reason of a SYNC_FAIL payload. */
    private fun syncFailMessage(payload: ByteArray): String {
        // The payload is a 4-byte id, a 4-byte little-endian reason length, then the reason.
        // Anything shorter than that header is shown whole as text.
        if (payload.size < 8) return String(payload, Charsets.UTF_8).trim().ifEmpty { "no reason given" }
        val reasonLen = ByteBuffer.wrap(payload, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // An out-of-range length takes the rest of the payload. With a 20-byte payload, a length
        // of 12 reads bytes 8..19, and a length of 50 also reads bytes 8..19.
        val end = if (reasonLen in 0..(payload.size - 8)) 8 + reasonLen else payload.size
        return String(payload, 8, end - 8, Charsets.UTF_8).trim().ifEmpty { "no reason given" }
    }

    /**
     * Sends [data] to [remotePath] using the SDB sync channel (SEND/DATA/DONE),
     * over the same connection used by [runShell].
     */
    fun pushBytes(
        data: ByteArray,
        remotePath: String,
        onProgress: ((sent: Int, total: Int) -> Unit)? = null
    ) {
        guard {
            // A 60-second read timeout applies to every acknowledgement wait of the transfer.
            socket?.soTimeout = 60000
            val localId = nextLocalId++
            var remoteId = 0

            sendFrame(CMD_OPEN, localId, 0, "sync:\u0000".toByteArray(Charsets.US_ASCII))

            // Sends a sync packet (ID + length + payload) honoring maxPayload and
            // waiting for the transport-level OKAY before the next chunk goes out.
            fun sendSync(packet: ByteArray) {
                var off = 0
                while (off < packet.size) {
                    val n = minOf(maxPayload, packet.size - off)
                    val chunk = packet.copyOfRange(off, off + n)
                    sendFrame(CMD_WRTE, localId, remoteId, chunk)
                    loop@ while (true) {
                        val f = readFrame()
                        // Frames addressed to other local streams are skipped.
                        if (f.arg1 != localId) continue@loop
                        if (f.cmd == CMD_OKAY) {
                            off += n
                            break@loop
                        }
                        if (f.cmd == CMD_WRTE) {
                            // A WRTE here carries the TV's rejection reason.
                            sendFrame(CMD_OKAY, localId, remoteId, ByteArray(0))
                            throw SdbException(
                                SdbFailure.TRANSFER,
                                "The TV rejected the file: ${syncFailMessage(f.payload)}"
                            )
                        }
                        if (f.cmd == CMD_CLSE) {
                            throw SdbException(
                                SdbFailure.TRANSFER,
                                "The TV closed the transfer while receiving $remotePath"
                            )
                        }
                    }
                }
            }

            // Waits for the transport acknowledgment of the sync stream itself.
            loop@ while (true) {
                val f = readFrame()
                when {
                    // remoteId stays 0 until this OKAY arrives, so this wait must finish before
                    // any sendSync call addresses the TV's stream.
                    f.cmd == CMD_OKAY && f.arg1 == localId -> { remoteId = f.arg0; break@loop }
                    f.cmd == CMD_CLSE && f.arg1 == localId ->
                        throw SdbException(SdbFailure.TRANSFER, "The TV rejected the sync session")
                }
            }

            // SEND <path>,0644
            val path = "$remotePath,0644".toByteArray(Charsets.UTF_8)
            val send = ByteBuffer.allocate(8 + path.size).order(ByteOrder.LITTLE_ENDIAN)
            send.putInt(SYNC_SEND); send.putInt(path.size); send.put(path)
            sendSync(send.array())

            // DATA blocks of at most 32KB (respecting the maxdata negotiated at CNXN).
            val blockMax = minOf(32768, maxPayload - 8)
            var pos = 0
            val total = data.size
            // Empty data sends no DATA packet, only SEND followed by DONE.
            while (pos < total) {
                val n = minOf(blockMax, total - pos)
                val dataPacket = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN)
                dataPacket.putInt(SYNC_DATA); dataPacket.putInt(n); dataPacket.put(data, pos, n)
                sendSync(dataPacket.array())
                pos += n
                // Progress is reported after each acknowledged block, with the cumulative byte
                // count.
                onProgress?.invoke(pos, total)
            }

            // DONE <mtime>
            val done = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            done.putInt(SYNC_DONE)
            // The modification time is in seconds since the epoch, truncated to Int.
            done.putInt((System.currentTimeMillis() / 1000L).toInt())
            sendSync(done.array())

            // The TV answers with a sync-stream WRTE: OKAY on success, FAIL with
            // the reason otherwise.
            while (true) {
                val f = readFrame()
                if (f.cmd == CMD_WRTE && f.arg1 == localId) {
                    sendFrame(CMD_OKAY, localId, remoteId, ByteArray(0))
                    val id = ByteBuffer.wrap(f.payload).order(ByteOrder.LITTLE_ENDIAN).int
                    if (id == SYNC_FAIL) {
                        throw SdbException(
                            SdbFailure.TRANSFER,
                            "The TV rejected the file: ${syncFailMessage(f.payload)}"
                        )
                    }
                    break
                }
                // A close without an answer ends the wait.
                if (f.cmd == CMD_CLSE) break
            }

            // The stream is closed from our side even when the TV already sent CLSE.
            sendFrame(CMD_CLSE, localId, remoteId, ByteArray(0))
        }
    }

    companion object {
        const val CMD_CNXN = 0x4E584E43 // "CNXN"
        const val CMD_AUTH = 0x48545541 // "AUTH"
        const val CMD_OPEN = 0x4E45504F // "OPEN"
        const val CMD_OKAY = 0x59414B4F // "OKAY"
        const val CMD_CLSE = 0x45534C43 // "CLSE"
        const val CMD_WRTE = 0x45545257 // "WRTE"
        const val SDB_VERSION = 0x01000000
        /**
         * 0x00040000 is 262144 bytes, the largest payload offered at CNXN.
         */
        const val SDB_MAXDATA = 0x00040000

        const val SYNC_SEND = 0x444E4553 // "SEND"
        const val SYNC_DATA = 0x41544144 // "DATA"
        const val SYNC_DONE = 0x454E4F44 // "DONE"
        const val SYNC_OKAY = 0x59414B4F // "OKAY"
        const val SYNC_FAIL = 0x4C494146 // "FAIL"

        // A DUID is 10 to 64 ASCII letters or digits.
        private val DUID_REGEX = Regex("^[A-Za-z0-9]{10,64}$")

        /**
         * True when the reply reports a permission error ("not permitted" or
         * "permission denied", ignoring case).
         */
        fun isDeniedReply(reply: String): Boolean =
            reply.contains("not permitted", ignoreCase = true) ||
                reply.contains("permission denied", ignoreCase = true)
    }
}
