/*
 * Stores signing profiles on disk, one directory per user id, and reads them back. save writes
 * JSON metadata, the PKCS#8 key, both PEM chains and an optional device profile into a staging
 * directory, then swaps it in by rename. read rebuilds a SigningProfile from those files and
 * returns null on any failure, so all() skips broken directories. findCovering chooses among all()
 * results.
 */
package com.example.tizenxupertvinstaller.cert

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import org.json.JSONObject

/** Stores Samsung signing material per Samsung account under app-private storage. */
class CertificateStore(context: Context) {
    private val root = File(context.filesDir, "samsung-certs")

    /**
     * Keeps profiles that list the DUID and whose author and distributor leaf certificates are
     * still valid, then picks the one whose distributor leaf expires last; null if none qualify.
     */
    fun findCovering(duid: String): SigningProfile? =
        all().filter { it.covers(duid) && !it.authorExpired() && !it.distributorExpired() }
            .maxByOrNull { it.distributorChain.first().notAfter }

    fun load(userId: String): SigningProfile? = read(directory(userId))

    fun deviceProfileXml(profile: SigningProfile): ByteArray? {
        val file = File(directory(profile.userId), "device-profile.xml")
        // A missing file and an empty file both give null.
        return file.takeIf { it.isFile && it.length() > 0 }?.readBytes()
    }

    fun all(): List<SigningProfile> =
        root.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.endsWith(".tmp") }
            .mapNotNull(::read)

    fun save(profile: SigningProfile, deviceProfileXml: ByteArray?) {
        root.mkdirs()
        val directory = directory(profile.userId)
        // Written to a staging directory first, then swapped in by rename.
        val staging = File(root, "${directory.name}.tmp")
        // Clears staging output left by an earlier interrupted save.
        staging.deleteRecursively()
        staging.mkdirs()
        File(staging, "profile.json").writeText(
            JSONObject()
                .put("userId", profile.userId)
                .put("email", profile.email)
                .put("level", profile.privilegeLevel)
                .toString(),
        )
        File(staging, "key.pk8").writeBytes(profile.privateKey.encoded)
        File(staging, "author.pem").writeText(profile.authorChain.toPem())
        File(staging, "distributor.pem").writeText(profile.distributorChain.toPem())
        deviceProfileXml?.let { File(staging, "device-profile.xml").writeBytes(it) }

        // The old directory is removed so the rename has a free target; until the rename succeeds,
        // no stored copy exists for this user.
        directory.deleteRecursively()
        check(staging.renameTo(directory)) { "Could not store the certificates" }
    }

    private fun read(directory: File): SigningProfile? = try {
        val metadata = JSONObject(File(directory, "profile.json").readText())
        val factory = CertificateFactory.getInstance("X.509")
        val key = KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(File(directory, "key.pk8").readBytes()),
        )
        SigningProfile(
            userId = metadata.getString("userId"),
            email = metadata.optString("email"),
            privilegeLevel = metadata.optString("level", "public"),
            privateKey = key,
            authorChain = factory.readChain(directory, "author.pem"),
            distributorChain = factory.readChain(directory, "distributor.pem"),
        )
    } catch (e: Exception) {
        // Any missing file or parse error makes this directory count as absent.
        null
    }

    private fun CertificateFactory.readChain(directory: File, name: String): List<X509Certificate> =
        generateCertificates(File(directory, name).readBytes().inputStream())
            .map { it as X509Certificate }

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
     * line.
     */
    private fun List<X509Certificate>.toPem(): String =
        joinToString(separator = "") { certificate ->
            "-----BEGIN CERTIFICATE-----\n${Base64.encodeToString(certificate.encoded, Base64.DEFAULT)}-----END CERTIFICATE-----\n"
        }

    /**
     * Uses the first 16 hex characters of the SHA-256 of the UTF-8 user id, so any id gives a
     * valid file name and the same id always maps to the same directory.
     */
    private fun directory(userId: String): File {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return File(root, hash)
    }
}
