/*
 * Signs a widget package by copying its file entries, except top-level author-signature.xml and
 * signatureN.xml, and appending an author signature and a distributor signature as XML Digital
 * Signatures. The author signature references every copied entry. The distributor signature also
 * references the new author signature, so it must be built second. Each signature digests a
 * properties Object, signs its SignedInfo with SHA256withRSA and embeds its certificate chain.
 */
package com.example.tizenxupertvinstaller.signing

import android.util.Base64
import com.example.tizenxupertvinstaller.cert.SigningProfile
import java.io.File
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object WgtSigner {
    private const val DSIG_NS = "http://www.w3.org/2000/09/xmldsig#"
    /**
     * The whole name must match, so a file such as dir/signature1.xml is not a signature file and
     * is copied like any other entry.
     */
    private val SIGNATURE_FILE = Regex("""^(author-signature\.xml|signature\d+\.xml)$""")

    /**
     * 署名前に各チェーンの先頭証明書が有効期間の開始前でないかを確認し、
     * 既存の署名ファイルを除いたエントリに author / distributor 署名を付けて [output] に書き出す。
     */
    fun sign(input: File, output: File, profile: SigningProfile) {
        val now = Date()
        for (chain in listOf(profile.authorChain, profile.distributorChain)) {
            // The leaf is the first certificate, and an empty chain throws NoSuchElementException
            // here. Only the start of the validity period is checked.
            val leaf = chain.first()
            if (now.before(leaf.notBefore)) {
                throw CertificateNotYetValidException(leaf.notBefore)
            }
        }

        // Every entry is read fully into memory before the ZIP is closed, and the entries keep
        // their original order.
        val entries = ZipFile(input).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && !SIGNATURE_FILE.matches(it.name) }
                .map { it.name to zip.getInputStream(it).use { s -> s.readBytes() } }
                .toList()
        }

        val author = buildSignature("AuthorSignature", "author", entries, profile, profile.authorChain)
        // Adding the new author bytes to the list makes the distributor signature cover
        // author-signature.xml as well.
        val distributor = buildSignature(
            "DistributorSignature", "distributor",
            entries + ("author-signature.xml" to author), profile, profile.distributorChain,
        )

        // The copied entries are written first, followed by the two signature files under fixed
        // names.
        ZipOutputStream(output.outputStream().buffered()).use { zos ->
            fun put(name: String, data: ByteArray) {
                zos.putNextEntry(ZipEntry(name)); zos.write(data); zos.closeEntry()
            }
            entries.forEach { (name, data) -> put(name, data) }
            put("author-signature.xml", author)
            put("signature1.xml", distributor)
        }
    }

    private fun buildSignature(
        signatureId: String,
        role: String,
        files: List<Pair<String, ByteArray>>,
        profile: SigningProfile,
        chain: List<X509Certificate>,
    ): ByteArray {
        // There is one Reference per file, with the percent-encoded name as its URI and the Base64
        // SHA-256 digest of the file's raw bytes.
        val refs = buildString {
            for ((name, data) in files) {
                append("<Reference URI=\"${quote(name)}\">\n")
                append("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></DigestMethod>\n")
                append("<DigestValue>${sha256(data)}</DigestValue>\n")
                append("</Reference>\n")
            }
        }
        val properties =
            """<SignatureProperties xmlns:dsp="http://www.w3.org/2009/xmldsig-properties">""" +
                """<SignatureProperty Id="profile" Target="#$signatureId"><dsp:Profile URI="http://www.w3.org/ns/widgets-digsig#profile"></dsp:Profile></SignatureProperty>""" +
                """<SignatureProperty Id="role" Target="#$signatureId"><dsp:Role URI="http://www.w3.org/ns/widgets-digsig#role-$role"></dsp:Role></SignatureProperty>""" +
                """<SignatureProperty Id="identifier" Target="#$signatureId"><dsp:Identifier></dsp:Identifier></SignatureProperty>""" +
                """</SignatureProperties>"""
        // The digest is taken over this Object with an explicit xmlns. This matches how the
        // emitted Object, which declares no namespace, reads once it inherits the default
        // namespace of its Signature parent.
        val referenceProperties =
            """<Object xmlns="$DSIG_NS" Id="prop">$properties</Object>"""
        val signedInfoBody = buildString {
            append("\n<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>\n")
            append("<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></SignatureMethod>\n")
            append(refs)
            append("<Reference URI=\"#prop\">\n")
            append("<Transforms>\n<Transform Algorithm=\"http://www.w3.org/2006/12/xml-c14n11\"></Transform>\n</Transforms>\n")
            append("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></DigestMethod>\n")
            append("<DigestValue>${sha256(referenceProperties.toByteArray())}</DigestValue>\n")
            append("</Reference>\n")
        }
        // As with the properties Object, the signed bytes declare the namespace that the emitted
        // SignedInfo inherits from Signature. A verifier that canonicalizes it can then reproduce
        // these bytes.
        val signedInfo = """<SignedInfo xmlns="$DSIG_NS">$signedInfoBody</SignedInfo>"""
        val sig = Signature.getInstance("SHA256withRSA")
        // Both roles are signed with the same profile.privateKey. Only the embedded chain differs
        // between them.
        sig.initSign(profile.privateKey)
        sig.update(signedInfo.toByteArray())
        return buildString {
            append("""<Signature xmlns="$DSIG_NS" Id="$signatureId">""").append('\n')
            append("<SignedInfo>").append(signedInfoBody)
            append("</SignedInfo>\n<SignatureValue>\n")
            append(Base64.encodeToString(sig.sign(), Base64.NO_WRAP)).append("\n</SignatureValue>\n")
            append("<KeyInfo>\n<X509Data>\n")
            // Certificates are emitted in chain order, leaf first, each as unwrapped Base64 DER.
            chain.forEach { append("<X509Certificate>\n").append(Base64.encodeToString(it.encoded, Base64.NO_WRAP)).append("\n</X509Certificate>\n") }
            append("</X509Data>\n</KeyInfo>\n")
            append("""<Object Id="prop">$properties</Object>""").append('\n')
            append("</Signature>")
        }.toByteArray()
    }

    /**
     * NO_WRAP keeps each digest on a single line inside DigestValue.
     */
    private fun sha256(data: ByteArray): String =
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(data),
            Base64.NO_WRAP,
        )

    // 英数字と _ . - ~ / 以外の UTF-8 バイトをパーセントエンコードする
    private fun quote(name: String): String = buildString {
        for (b in name.toByteArray()) {
            // The mask turns a signed byte into the range 0..255, so the byte 0xC3 becomes 195
            // instead of a negative number.
            val c = b.toInt() and 0xff
            // Unreserved bytes pass through unchanged, and all others become % followed by two
            // uppercase hex digits. For example, "my file.js" gives "my%20file.js", and é gives
            // "%C3%A9".
            if (c in 0x41..0x5A || c in 0x61..0x7A || c in 0x30..0x39 ||
                c == '_'.code || c == '.'.code || c == '-'.code || c == '~'.code || c == '/'.code
            ) append(c.toChar()) else append("%%%02X".format(c))
        }
    }
}
