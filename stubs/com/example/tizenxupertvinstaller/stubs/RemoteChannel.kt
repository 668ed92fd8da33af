package com.example.tizenxupertvinstaller.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

/**
 * STAND-IN for the TV's remote-control channel of a [StandInTv]: a WebSocket on 8002 over TLS with a
 * self-signed certificate, at /api/v2/channels/samsung.remote.control. A client whose token the TV
 * gave out before connects at once; any other waits until the TV's user answers ([approveAfterMs],
 * or a refusal when it is null) and then gets `ms.channel.connect` with a new token, or
 * `ms.channel.unauthorized`. The keys it receives are kept in order in [keys].
 */
class RemoteChannel(private val address: String) : AutoCloseable {
    /** How long the user takes to allow a new client on the TV; null refuses it. */
    @Volatile var approveAfterMs: Long? = 2500

    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val keys: MutableList<String> = CopyOnWriteArrayList()
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    private val server = selfSignedTls().serverSocketFactory.createServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(address), 8002))
    }

    init {
        thread(isDaemon = true, name = "stand-in-remote-$address") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: Exception) { break }
                clients += client
                thread(isDaemon = true) {
                    try { client.use { serve(it) } } catch (_: Exception) {}
                    clients -= client
                }
            }
        }
    }

    /** Cuts every open channel, as a TV that drops off the network. */
    fun dropAll() = clients.forEach { it.close() }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream().buffered())
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val target = head.firstOrNull().orEmpty().split(' ').getOrElse(1) { "" }
        val key = head.firstNotNullOfOrNull { Regex("(?i)^Sec-WebSocket-Key: *(.+)$").find(it)?.groupValues?.get(1) }
        val output = client.getOutputStream()
        // A request on the right path without Sec-WebSocket-Key gets 404 here, where RFC 6455 has
        // a server reject a bad handshake with 400. The Upgrade and Sec-WebSocket-Version headers
        // are never checked.
        if (!target.startsWith("/api/v2/channels/samsung.remote.control?") || key == null) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val query = target.substringAfter('?').split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        output.flush()

        val name = String(Base64.getDecoder().decode(query["name"].orEmpty()))
        val token = query["token"]?.takeIf { it in tokens } ?: run {
            val wait = approveAfterMs
            if (wait == null) {
                send(output, JSONObject().put("event", "ms.channel.unauthorized").toString())
                null
            } else {
                Thread.sleep(wait)
                UUID.randomUUID().toString().filter(Char::isDigit).take(8).also { tokens += it }
            }
        }
        if (token != null) {
            val data = JSONObject().put("token", token).put("clients", listOf(JSONObject().put("name", name)))
            send(output, JSONObject().put("event", "ms.channel.connect").put("data", data).toString())
        }
        while (true) {
            val first = input.read()
            if (first < 0) return
            val second = input.readUnsignedByte()
            val length = when (val short = second and 0x7F) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> short
            }
            val mask = ByteArray(4).also { input.readFully(it) }
            val payload = ByteArray(length).also { input.readFully(it) }
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Only close (8) and text (1) frames have any effect here: a ping gets no pong, a
            // close gets no closing frame back, and continuation frames are dropped instead of
            // joined. An RFC 6455 server answers pings and closes and reassembles fragments.
            when (first and 0x0F) {
                8 -> return
                1 -> if (token != null) {
                    val message = JSONObject(String(payload))
                    if (message.optString("method") == "ms.remote.control") {
                        keys += message.getJSONObject("params").getString("DataOfCmd")
                    }
                }
            }
        }
    }

    /** Server frames are not masked. */
    private fun send(output: OutputStream, text: String) {
        val bytes = text.toByteArray()
        val frame = ByteArrayOutputStream()
        frame.write(0x81)
        if (bytes.size < 126) frame.write(bytes.size) else {
            frame.write(126); frame.write(bytes.size shr 8); frame.write(bytes.size and 0xFF)
        }
        frame.write(bytes)
        output.write(frame.toByteArray())
        output.flush()
    }

    private fun readLine(input: DataInputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    /** The TV's own certificate, made when it starts. */
    private fun selfSignedTls(): SSLContext {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$address")
        val now = System.currentTimeMillis()
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L * 365), name, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)),
        )
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("tv", keys.private, CharArray(0), arrayOf(certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    override fun close() {
        server.close()
        dropAll()
    }
}
