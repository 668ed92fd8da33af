/*
 * Runs a one-shot HTTP listener on the sign-in callback port and hands the first posted JSON
 * bundle to a suspended caller. awaitTokenJson binds one ServerSocket for each of two hosts, then
 * parks the coroutine while one daemon thread per socket runs acceptLoop. Each request is parsed
 * by readRequest, checked against the callback path, unpacked by extractJson and answered by
 * respond. The threads share the sockets list and the closed flag; the thread that resumes the
 * caller calls close, which ends the other loops, and cancelling the coroutine also calls close.
 */
package com.example.tizenxupertvinstaller.samsung

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Minimal one-shot HTTP server that catches the Samsung bundle from
 * http://localhost:4794/signin/callback. Listens on IPv4 AND IPv6 loopback so
 * it catches the POST whichever address localhost resolves to on this device.
 * It only answers loopback requests made by this device; it is not a remote
 * network server.
 */
class SamsungCallbackServer : AutoCloseable {

    /**
     * Filled only in awaitTokenJson before any accept thread starts; readers iterate a toList
     * copy.
     */
    private val sockets = mutableListOf<ServerSocket>()

    /**
     * Volatile so accept threads see a close() made on another thread and leave their loops.
     */
    @Volatile
    private var closed = false

    /** Suspends until a JSON bundle is posted to the callback path. */
    suspend fun awaitTokenJson(): String = withContext(Dispatchers.IO) {
        // Each host is bound on its own; a failed bind is skipped, so one working address is
        // enough.
        for (host in listOf("", "::1")) {
            try {
                val server = ServerSocket()
                // Lets the bind succeed while an earlier connection on the same port is still in
                // TIME_WAIT.
                server.reuseAddress = true
                server.bind(InetSocketAddress(InetAddress.getByName(host), SamsungOAuth.CALLBACK_PORT))
                sockets.add(server)
            } catch (_: Exception) {
                // IPv6 can be disabled on some devices; the other loopback address is still tried.
            }
        }
        // Fails with IllegalStateException when neither bind worked, so the caller never waits on
        // zero sockets.
        if (sockets.isEmpty()) {
            error("No se pudo abrir el puerto local ${SamsungOAuth.CALLBACK_PORT} para el inicio de sesión.")
        }

        // The coroutine completes only through resume in acceptLoop; on cancellation, close shuts
        // the sockets, which makes blocked accept calls throw.
        suspendCancellableCoroutine<String> { continuation ->
            continuation.invokeOnCancellation { close() }
            for (server in sockets.toList()) {
                thread(isDaemon = true, name = "samsung-callback") {
                    acceptLoop(server, continuation)
                }
            }
        }
    }

    private fun acceptLoop(server: ServerSocket, continuation: CancellableContinuation<String>) {
        // An accept failure, including the one caused by close, just loops again; the condition
        // then ends the loop once closed is set.
        while (!closed && !server.isClosed) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                continue
            }
            try {
                client.use { socket ->
                    socket.soTimeout = 10_000
                    val request = readRequest(socket.getInputStream())
                    val token = if (request.method == "POST" && request.path.startsWith(SamsungOAuth.CALLBACK_PATH)) {
                        extractJson(request.body)
                    } else null
                    // Non-POST requests such as an OPTIONS preflight succeed; a POST succeeds only
                    // if a JSON bundle was extracted. Example: GET gives 200, a POST without JSON
                    // gives 400.
                    respond(socket, request.method, ok = token != null || request.method != "POST")
                    // isActive avoids resuming a continuation that was already cancelled; return
                    // ends this thread after the client is closed.
                    if (token != null && continuation.isActive) {
                        continuation.resume(token)
                        close()
                        return
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun readRequest(input: InputStream): Request {
        val buffer = ByteArrayOutputStream()
        // matched counts consecutive bytes of the CRLFCRLF separator; a stray '\r' restarts it at
        // 1. Example: "\r\n\r\r\n\r\n" goes 1,2,3,1,2,3,4 and stops.
        var matched = 0
        val separator = "\r\n\r\n"
        // Header reading stops at the blank line, end of stream or 64 KiB.
        while (matched < separator.length && buffer.size() < 64 * 1024) {
            val byte = input.read()
            if (byte < 0) break
            buffer.write(byte)
            matched = if (byte.toChar() == separator[matched]) matched + 1 else if (byte.toChar() == '\r') 1 else 0
        }
        // ISO-8859-1 maps every byte to one char, so header bytes decode without loss.
        val headText = buffer.toString(Charsets.ISO_8859_1.name())
        val headLines = headText.split("\r\n")
        val firstLine = headLines.firstOrNull().orEmpty().split(' ')
        // Clamped to 0..1 MiB; a missing or non-numeric header gives 0 and no body is read.
        val contentLength = headLines
            .firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
            ?.toIntOrNull()
            ?.coerceIn(0, 1024 * 1024)
            ?: 0
        val body = ByteArray(contentLength)
        var read = 0
        // Stops early on end of stream; only the read bytes are decoded below.
        while (read < contentLength) {
            val count = input.read(body, read, contentLength - read)
            if (count < 0) break
            read += count
        }
        // Missing request-line parts become empty strings, which fail the POST and path checks.
        return Request(
            method = firstLine.getOrElse(0) { "" },
            path = firstLine.getOrElse(1) { "" },
            body = String(body, 0, read, Charsets.UTF_8),
        )
    }

    /** Accepts a form-encoded code=<json> field or a raw JSON body. */
    private fun extractJson(body: String): String? {
        // Only the first code= field is used; substringAfter keeps any later '=' inside the value.
        val value = body.split('&').firstOrNull { it.startsWith("code=") }?.substringAfter('=')
        val json = when {
            !value.isNullOrBlank() -> percentDecode(value)
            body.trimStart().startsWith("{") -> body
            body.startsWith("", ignoreCase = true) -> percentDecode(body)
            else -> return null
        }
        // Anything not starting with '{' after leading whitespace yields null, which becomes a
        // 400.
        return if (json.trimStart().startsWith("{")) json else null
    }

    /**
     * A literal '+' is escaped first so it survives decoding instead of becoming a space. Example:
     * "a+b%20c" decodes to "a+b c".
     */
    private fun percentDecode(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    private fun respond(client: Socket, method: String, ok: Boolean) {
        val text = if (ok) "Inicio de sesión recibido. Vuelve a la app." else "Solicitud no válida."
        val status = when {
            !ok -> "400 Bad Request"
            method == "OPTIONS" -> "204 No Content"
            else -> "200 OK"
        }
        // OPTIONS is answered with 204 and an empty body.
        val bytes = if (method == "OPTIONS") ByteArray(0) else text.toByteArray(Charsets.UTF_8)
        val header = buildString {
            append("HTTP/1.1 ").append(status).append("\r\n")
            append("Content-Type: text/plain; charset=utf-8\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            // These CORS headers let a browser page POST to this loopback port and pass its
            // preflight.
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Methods: POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: *\r\n")
            append("Access-Control-Allow-Private-Network: true\r\n")
            append("Connection: close\r\n\r\n")
        }
        client.getOutputStream().apply {
            write(header.toByteArray(Charsets.ISO_8859_1))
            write(bytes)
            flush()
        }
    }

    /**
     * Safe to call repeatedly; closing each socket also unblocks its pending accept.
     */
    override fun close() {
        closed = true
        for (server in sockets.toList()) {
            try { server.close() } catch (_: Exception) {}
        }
    }

    private class Request(val method: String, val path: String, val body: String)
}
