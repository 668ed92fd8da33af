/*
 * Builds PEM-encoded PKCS#10 certificate requests for Samsung's CA: one for the author certificate
 * and one for the distributor certificate, which also carries the email and device IDs. Both take
 * the public key from the given pair and sign with its private key through signer, then wrap the
 * DER bytes with toPem. The object keeps no state between calls.
 */
package com.example.tizenxupertvinstaller.cert

import java.io.StringWriter
import java.security.KeyPair
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.RDN
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter

/**
 * Builds the PKCS#10 certificate requests sent to Samsung's CA.
 */
object CertificateRequests {

    /**
     * Only subject field with a value in the author request; the other name parts are present but
     * empty.
     */
    private const val AUTHOR_COMMON_NAME = "TizenXuperInstaller"

    /**
     * Country and email are built directly instead, since they need PrintableString and IA5String
     * encodings rather than UTF8String.
     */
    private fun utf8(oid: ASN1ObjectIdentifier, value: String): RDN =
        RDN(oid, DERUTF8String(value))

    /** PEM-encoded PKCS#10 for a Samsung author login certificate. */
    fun authorCsr(keyPair: KeyPair): ByteArray {
        // Empty subject fields except for the common name.
        val subject = X500Name(
            arrayOf(
                RDN(BCStyle.C, DERPrintableString("")),
                utf8(BCStyle.ST, ""),
                utf8(BCStyle.L, ""),
                utf8(BCStyle.O, ""),
                utf8(BCStyle.OU, ""),
                utf8(BCStyle.CN, AUTHOR_COMMON_NAME)
            )
        )
        // The request is signed with the private key that matches the embedded public key, which
        // proves the caller holds that key.
        val csr = JcaPKCS10CertificationRequestBuilder(subject, keyPair.public)
            .build(signer(keyPair))
        return toPem(csr.encoded)
    }

    /**
     * PEM-encoded PKCS#10 for a Samsung distributor certificate scoped to [duids].
     */
    fun distributorCsr(keyPair: KeyPair, duids: Collection<String>, email: String): ByteArray {
        // Field order is reversed from the author request: CN comes first and the email address
        // comes last.
        val subject = X500Name(
            arrayOf(
                utf8(BCStyle.CN, "TizenSDK"),
                utf8(BCStyle.OU, ""), utf8(BCStyle.O, ""), utf8(BCStyle.L, ""), utf8(BCStyle.ST, ""),
                RDN(BCStyle.C, DERPrintableString("")),
                RDN(BCStyle.EmailAddress, DERIA5String(email))
            )
        )

        // Subject alternative names: an empty package id, then one entry per device ID.
        val altNames = buildList {
            add(GeneralName(GeneralName.uniformResourceIdentifier, "URN:tizen:packageid="))
            // IDs are used as given, in the caller's order and case. For example, ["ABC","DEF"]
            // gives three names: the package id entry, then URN:tizen:deviceid=ABC and
            // URN:tizen:deviceid=DEF.
            duids.forEach { add(GeneralName(GeneralName.uniformResourceIdentifier, "URN:tizen:deviceid=$it")) }
        }
        val extensions = ExtensionsGenerator().apply {
            // The false flag marks the extension as non-critical.
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(altNames.toTypedArray()))
        }.generate()

        // Requested extensions travel in the PKCS#9 extensionRequest attribute.
        val csr = JcaPKCS10CertificationRequestBuilder(subject, keyPair.public)
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions)
            .build(signer(keyPair))
        return toPem(csr.encoded)
    }

    /**
     * The algorithm name requires an RSA private key in keyPair.
     */
    private fun signer(keyPair: KeyPair): ContentSigner =
        JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)

    private fun toPem(der: ByteArray): ByteArray {
        val out = StringWriter()
        // Closing the writer through use flushes the PEM text into out before it is read.
        PemWriter(out).use { it.writeObject(PemObject("CERTIFICATE REQUEST", der)) }
        // PEM output is base64 with header lines, so ASCII covers every character.
        return out.toString().toByteArray(Charsets.US_ASCII)
    }
}
