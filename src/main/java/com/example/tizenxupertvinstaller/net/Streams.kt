package com.example.tizenxupertvinstaller.net

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads to the end of the stream or [limit] bytes, whichever comes first. */
fun InputStream.readUpTo(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (out.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - out.size()))
        if (read < 0) break
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

/**
 * [url] itself, or the same path on another origin when the JVM system property
 * `tizenxuper.origin.<host>` names one (a stand-in service on this machine, for tests and tries).
 */
fun settingUrl(url: String): String {
    val rest = url.substringAfter("://")
    val host = rest.substringBefore('/')
    val origin = System.getProperty("tizenxuper.origin.$host") ?: return url
    return origin + rest.removePrefix(host)
}
