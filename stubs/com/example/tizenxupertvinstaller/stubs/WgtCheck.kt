/*
 * Unzips a .wgt in memory and reads the app id, package and version from config.xml with regexes.
 * verify must run before author is read, since author is set only there. verify checks both
 * signature files the same way: every signed file and the properties object match their base64
 * SHA-256 digests, the second certificate is among the CA files, it signed the leaf, and
 * SignedInfo verifies with SHA256withRSA. It also checks that the distributor leaf lists the given
 * DUID.
 */
package com.example.tizenxupertvinstaller.stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.ZipInputStream

/**
 * STAND-IN for the package checks a Tizen TV makes before it installs a .wgt: both signature files
 * present, every file digested, the signatures valid for their certificates, each chain issued by
 * a CA the TV trusts (the stand-in CAs in src/main/assets/ca), and this TV's DUID in the
 * distributor certificate.
 */
class WgtCheck(wgt: ByteArray) {
    val files: Map<String, ByteArray> = ZipInputStream(ByteArrayInputStream(wgt)).use { zip ->
        generateSequence { zip.nextEntry }.filter { !it.isDirectory }.associate { it.name to zip.readBytes() }
    }
    private val config = String(files["config.xml"] ?: throw IllegalArgumentException("no config.xml"))
    private val application = Regex("<tizen:application\\b[^>]*>").find(config)?.value.orEmpty()
    val appId = attribute(application, "id")
    val packageId = attribute(application, "package")
    val version = attribute(Regex("<widget\\b[^>]*>").find(config)?.value.orEmpty(), "version")

    /** The author certificate leaf, base64. */
    lateinit var author: String
        private set

    /** Throws with the reason when the TV would refuse the package. */
    fun verify(duid: String) {
        val authorXml = String(files["author-signature.xml"] ?: throw IllegalArgumentException("not signed by an author"))
        val distributorXml = String(files["signature1.xml"] ?: throw IllegalArgumentException("not signed by a distributor"))
        val content = files.keys - "author-signature.xml" - "signature1.xml"
        author = Base64.getEncoder().encodeToString(signer(authorXml, content).encoded)
        val distributor = signer(distributorXml, content + "author-signature.xml")
        val devices = distributor.subjectAlternativeNames.orEmpty().map { it[1].toString() }
        require("URN:tizen:deviceid=$duid" in devices) { "this TV ($duid) is not in the distributor certificate" }
    }

    /** Checks one signature file over [signed] and returns its leaf certificate. */
    private fun signer(xml: String, signed: Set<String>): X509Certificate {
        val references = Regex("""<Reference URI="([^"]+)">\s*(?:<Transforms>.*?</Transforms>\s*)?<DigestMethod[^>]*></DigestMethod>\s*<DigestValue>([^<]+)</DigestValue>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).associate { it.groupValues[1] to it.groupValues[2] }
        val properties = Regex("""<Object Id="prop">(.*?)</Object>""", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)
        require(references["#prop"] == digest("<Object xmlns=\"$DSIG\" Id=\"prop\">$properties</Object>".toByteArray())) { "signature properties changed" }
        for (name in signed) {
            val reference = references.entries.firstOrNull { URLDecoder.decode(it.key, "UTF-8") == name }
            require(reference?.value == digest(files.getValue(name))) { "$name is not signed or was changed" }
        }
        val chain = Regex("""<X509Certificate>\s*([^<]+?)\s*</X509Certificate>""").findAll(xml).map { certificate(Base64.getDecoder().decode(it.groupValues[1])) }.toList()
        require(chain.size >= 2 && chain[1] in TRUSTED) { "certificate not issued by a trusted CA" }
        chain[0].verify(chain[1].publicKey)
        val signedInfo = Regex("<SignedInfo>(.*?)</SignedInfo>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)
        val value = Regex("<SignatureValue>\\s*([^<]+?)\\s*</SignatureValue>").find(xml)?.groupValues?.get(1)
        val check = Signature.getInstance("SHA256withRSA").apply {
            initVerify(chain[0].publicKey)
            update("<SignedInfo xmlns=\"$DSIG\">$signedInfo</SignedInfo>".toByteArray())
        }
        require(value != null && check.verify(Base64.getDecoder().decode(value))) { "bad signature value" }
        return chain[0]
    }

    private fun attribute(element: String, name: String) =
        Regex("""\b$name="([^"]*)"""").find(element)?.groupValues?.get(1).orEmpty()

    private fun digest(data: ByteArray) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data))

    private companion object {
        const val DSIG = "http://www.w3.org/2000/09/xmldsig#"

        fun certificate(der: ByteArray) =
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

        val TRUSTED = File("src/main/assets/ca").listFiles().orEmpty().map { certificate(it.readBytes()) }
    }
}
