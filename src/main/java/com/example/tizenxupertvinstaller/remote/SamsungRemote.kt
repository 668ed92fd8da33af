/*
 * Runs one WebSocket session with the TV's remote-control channel on the caller's thread. run
 * opens a TLS socket, does the HTTP upgrade handshake, then loops reading frames and turning
 * channel events into Event callbacks until the TV closes, an error occurs, or close is called.
 * sendKey and close are called from other threads, so the socket, output stream and flags are
 * volatile, and frame writes lock on the output stream. A short read timeout before the first
 * connect message tells an already-approved client apart from one waiting on the TV's prompt.
 * close is final: the closed flag and the latch are never reset.
 */
package com.example.tizenxupertvinstaller.remote

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CountDownLatch
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.random.Random
import org.json.JSONObject

/**
 * The TV's remote-control channel: a WebSocket on wss://<tv>:8002 (the TV's certificate is
 * self-signed). A new client waits until the user allows it on the TV, which then hands out a
 * token that lets the next connection in at once.
 */
class SamsungRemote(
    private val tvIp: String,
    private val socketFactory: SocketFactory,
) {
    /**
     * A session reports an optional AwaitingApproval, then Connected or Denied, then Closed.
     */
    sealed interface Event {
        /** The TV shows the permission prompt and says nothing until the user answers. */
        data object AwaitingApproval : Event
        /**
         * Sent when the TV reports the client unauthorized; run then blocks until close is called.
         */
        data object Denied : Event
        /**
         * token is null when the connect message carries none or only a blank one.
         */
        data class Connected(val token: String?) : Event
        /** Always the last event of [run]. */
        data class Closed(val reason: String) : Event
    }

    /** Why the channel last failed, for the UI. */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Replaced as the connection is upgraded: first the plain socket, then the TLS one. close
     * therefore shuts whichever is current.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null
    /**
     * True from the TV's connect message until the session ends or a send fails; sendKey refuses
     * keys while it is false.
     */
    @Volatile private var connected = false
    /**
     * Set only by close and never cleared.
     */
    @Volatile private var closed = false
    /**
     * Released only by close; it keeps a Denied session open until the caller gives up.
     */
    private val closing = CountDownLatch(1)

    /** Opens the channel and blocks until it ends, reporting each step through [onEvent]. */
    fun run(token: String?, onEvent: (Event) -> Unit) {
        // Every ending, normal or thrown, becomes a reason string, and Closed is sent only after
        // the socket has been closed.
        val reason = try {
            listen(open(token), onEvent)
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            // After close, the exception comes from the socket being shut under the reader, so the
            // reason reads as a closed channel; lastError still keeps the raw message.
            if (closed) "canal cerrado" else lastError.orEmpty()
        } finally {
            connected = false
            try { socket?.close() } catch (_: IOException) {}
        }
        onEvent(Event.Closed(reason))
    }

    private fun open(token: String?): DataInputStream {
        val raw = socketFactory.createSocket()
        // Stored before connecting so that a close() during the connect can shut it. The check
        // below catches a close that came before the socket was stored.
        socket = raw
        if (closed) throw IOException("canal cerrado")
        raw.connect(InetSocketAddress(tvIp, PORT), TIMEOUT_MS)
        // TLS is layered over the already connected socket; autoClose true makes closing the TLS
        // socket close the raw one too.
        val tls = TRUST_TV.socketFactory.createSocket(raw, tvIp, PORT, true) as SSLSocket
        socket = tls
        // This timeout covers the TLS handshake and the upgrade response; listen changes it
        // afterwards.
        tls.soTimeout = TIMEOUT_MS
        tls.startHandshake()

        // A random 16-byte key, base64-encoded; the TV must answer with a digest derived from it.
        val key = Base64.getEncoder().encodeToString(Random.nextBytes(16))
        val name = Base64.getEncoder().encodeToString(APP_NAME.toByteArray())
        // The token is URL-encoded and appended only when present, giving
        // name=<base64>&token=<token>.
        val query = "name=$name" + token?.let { "&token=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val out = tls.outputStream
        output = out
        // Every value in the request is ASCII, so ISO-8859-1 writes exactly one byte per
        // character.
        out.write(
            ("GET $CHANNEL?$query HTTP/1.1\r\nHost: $tvIp:$PORT\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .toByteArray(Charsets.ISO_8859_1),
        )
        out.flush()

        val input = DataInputStream(tls.inputStream.buffered())
        // Collects header lines until the blank line that ends the response head, or until end of
        // stream.
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val status = head.firstOrNull().orEmpty()
        // For a status line like "HTTP/1.1 101 Switching Protocols", the second space-separated
        // field must be 101.
        if (status.split(' ').getOrNull(1) != "101") throw IOException("el televisor respondió «$status»")
        // The expected accept value is the base64 of SHA-1 over the sent key followed by the fixed
        // WebSocket GUID.
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray()),
        )
        // The header must match as one whole line, ignoring case only; different spacing after the
        // colon fails the check.
        if (head.none { it.equals("Sec-WebSocket-Accept: $accept", ignoreCase = true) }) {
            throw IOException("el televisor no abrió el canal")
        }
        // The same buffered stream must be reused for frames, because it may already hold bytes
        // read past the head.
        return input
    }

    private fun listen(input: DataInputStream, onEvent: (Event) -> Unit): String {
        // A known client is let in at once; silence past the first moments means the TV is asking.
        socket?.soTimeout = APPROVAL_HINT_MS
        while (true) {
            val (opcode, payload) = try {
                readFrame(input)
            } catch (e: SocketTimeoutException) {
                if (connected) throw e
                onEvent(Event.AwaitingApproval)
                // Waiting for the user's answer has no time limit, so AwaitingApproval is sent at
                // most once.
                socket?.soTimeout = 0
                continue
            }
            when (opcode) {
                OP_CLOSE -> return "el televisor cerró el canal"
                // Each ping is answered with a pong carrying the same payload.
                OP_PING -> send(OP_PONG, payload)
                OP_TEXT -> {
                    // A text frame that is not JSON throws here and ends the session through run's
                    // catch.
                    val message = JSONObject(String(payload, Charsets.UTF_8))
                    when (message.optString("event")) {
                        "ms.channel.connect" -> {
                            connected = true
                            // Clears the approval timeout so that an idle channel stays open.
                            socket?.soTimeout = 0
                            onEvent(Event.Connected(message.optJSONObject("data")?.optString("token")?.ifBlank { null }))
                        }
                        "ms.channel.unauthorized" -> {
                            // The refusal stands until the caller gives up on this channel.
                            onEvent(Event.Denied)
                            // Blocks this thread until close; run then reports the reason
                            // "rechazado".
                            closing.await()
                            return "rechazado"
                        }
                    }
                }
            }
        }
    }

    /** Sends [key] (a KEY_* code) as a click. False when the channel is not open. */
    fun sendKey(key: String): Boolean {
        // Keys sent before the connect event, after close or after a failed send are dropped and
        // return false.
        if (!connected) return false
        val message = JSONObject()
            .put("method", "ms.remote.control")
            .put(
                "params",
                JSONObject()
                    .put("Cmd", "Click")
                    .put("DataOfCmd", key)
                    .put("Option", "false")
                    .put("TypeOfRemote", "SendRemoteKey"),
            )
        return try {
            send(OP_TEXT, message.toString().toByteArray(Charsets.UTF_8))
            true
        } catch (e: IOException) {
            lastError = e.message ?: e.javaClass.simpleName
            // A failed write marks the channel down, so later keys return false at once.
            connected = false
            false
        }
    }

    /** Ends the channel; [run] then returns. */
    fun close() {
        // The flags are set first so that run reports the coming socket error as a close. The
        // latch then frees a Denied wait, and closing the socket breaks any blocked read.
        closed = true
        connected = false
        closing.countDown()
        try { socket?.close() } catch (_: IOException) {}
    }

    /** Client frames are always masked. */
    private fun send(opcode: Int, payload: ByteArray) {
        val frame = ByteArrayOutputStream()
        // FIN bit plus opcode: each message goes out as a single unfragmented frame.
        frame.write(0x80 or opcode)
        if (payload.size < 126) {
            // The mask bit is combined with the length. From 126 bytes on, the 16-bit form is
            // used; for example, 300 bytes gives 0xFE, 0x01, 0x2C.
            frame.write(0x80 or payload.size)
        } else {
            frame.write(0x80 or 126)
            frame.write(payload.size shr 8)
            frame.write(payload.size and 0xFF)
        }
        val mask = Random.nextBytes(4)
        frame.write(mask)
        // Each payload byte is XORed with the mask byte at its index mod 4.
        payload.forEachIndexed { i, b -> frame.write(b.toInt() xor mask[i % 4].toInt()) }
        val out = output ?: throw IOException("canal cerrado")
        // Locking on the stream keeps pongs from the reader and keys from other threads from
        // interleaving their frames.
        synchronized(out) {
            out.write(frame.toByteArray())
            out.flush()
        }
    }

    /**
     * Returns the opcode from the low four bits and the unmasked payload of one frame.
     */
    private fun readFrame(input: DataInputStream): Pair<Int, ByteArray> {
        val first = input.read()
        if (first < 0) throw EOFException("el televisor cortó la conexión")
        val second = input.readUnsignedByte()
        // 126 means a 16-bit length follows and 127 a 64-bit one; for example, 0x7E followed by
        // 0x01 0x00 gives 256.
        val length = when (val short = second and 0x7F) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong()
            else -> short.toLong()
        }
        // The size is checked before the payload buffer is allocated.
        if (length > MAX_MESSAGE) throw IOException("mensaje demasiado grande ($length bytes)")
        // A mask is applied only when the frame's mask bit is set.
        val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
        val payload = ByteArray(length.toInt()).also { input.readFully(it) }
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (first and 0x0F) to payload
    }

    private fun readLine(input: DataInputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of stream, a partial last line is returned, or null if nothing was read.
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            // Lines end at LF and a trailing CR is dropped; each byte becomes one char.
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    private companion object {
        const val PORT = 8002
        const val CHANNEL = "/api/v2/channels/samsung.remote.control"
        const val APP_NAME = "TizenXuper Control"
        const val TIMEOUT_MS = 8000
        const val APPROVAL_HINT_MS = 1500
        const val MAX_MESSAGE = 1024 * 1024
        /**
         * Fixed value from the WebSocket handshake, combined with the key to check the TV's
         * answer.
         */
        const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        const val OP_TEXT = 1
        const val OP_CLOSE = 8
        const val OP_PING = 9
        const val OP_PONG = 10

        /** The TV's certificate is self-signed, so this channel accepts it as it is. */
        val TRUST_TV: SSLContext = SSLContext.getInstance("TLS").apply {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            init(null, arrayOf(trustAll), null)
        }
    }
}
