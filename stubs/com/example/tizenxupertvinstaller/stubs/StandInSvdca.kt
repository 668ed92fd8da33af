/*
 * Answers every POST under /apis/ from one handler that parses the multipart body by hand, checks
 * the user id and token against the local accounts map, verifies the CSR's self-signature and then
 * signs it with a key read from stubs/ca. Unlike Samsung's real certificate server, which checks
 * the access token with Samsung's account service, this stub accepts a token only if it equals the
 * value stored for that user id in accounts. It also reports any CSR or signing failure as a 400
 * InvalidCsr error.
 */
package com.example.tizenxupertvinstaller.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.json.JSONObject

/**
 * STAND-IN for Samsung's certificate server (svdca), on 127.0.0.1 at a free port. It answers the
 * three endpoints SvdcaClient posts to, reading the multipart fields and the CSR and really signing
 * it: the stand-in author CA signs author requests, the stand-in distributor CA signs distributor
 * requests and keeps the subject alternative names (device ids) the CSR asks for. The v1
 * distributors endpoint answers a device-profile XML listing those device ids. The CA certificates
 * are the app's assets under src/main/assets/ca; their keys are in stubs/ca.
 *
 * Only the accounts in [accounts] (user id to access token) are served.
 */
class StandInSvdca : AutoCloseable {
    val accounts: MutableMap<String, String> = ConcurrentHashMap()

    private val authorCa = Ca("vd_tizen_dev_author_ca.cer", "author-ca.key")
    private val distributorCa = Ca("vd_tizen_dev_public2.crt", "distributor-ca.key")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/apis/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The origin to put in the app's `tizenxuper.origin.svdca.samsungqbe.com` setting. */
    val origin = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val fields = multipart(String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1), boundary)
        val userId = fields["user_id"].orEmpty()
        val token = fields["access_token"].orEmpty()
        val (code, body) = when {
            exchange.requestMethod != "POST" || boundary.isEmpty() -> 405 to error("MethodNotAllowed", 405, "multipart POST expected")
            token.isBlank() || userId.isBlank() -> 400 to error("MissingParameter", 400, "access_token and user_id are required")
            accounts[userId] != token -> 400 to error("InvalidToken", 400, "the access token is not valid for this user")
            else -> try {
                val csr = PKCS10CertificationRequest(pemBody(fields["csr"].orEmpty()))
                require(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo))) { "bad CSR signature" }
                when (exchange.requestURI.path) {
                    "/apis/v3/authors" -> 200 to authorCa.sign(csr, null)
                    "/apis/v3/distributors" -> 200 to distributorCa.sign(csr, subjectAltNames(csr))
                    "/apis/v1/distributors" -> 200 to deviceProfile(userId, fields["privilege_level"].orEmpty(), csr)
                    else -> 404 to error("NotFound", 404, exchange.requestURI.path)
                }
            } catch (e: Exception) {
                400 to error("InvalidCsr", 400, e.message.orEmpty())
            }
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(name: String, code: Int, description: String) =
        JSONObject().put("error", JSONObject().put("name", name).put("code", code.toString()).put("description", description)).toString()

    /** Form field name to value (the CSR file part included). */
    private fun multipart(body: String, boundary: String): Map<String, String> =
        body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()

    private fun pemBody(pem: String): ByteArray =
        Base64.getMimeDecoder().decode(pem.substringAfter("-----\n").substringBefore("-----END").trim())

    private fun subjectAltNames(csr: PKCS10CertificationRequest): GeneralNames? =
        csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).firstOrNull()?.let {
            GeneralNames.fromExtensions(Extensions.getInstance(it.attrValues.getObjectAt(0)), Extension.subjectAlternativeName)
        }

    private fun deviceProfile(userId: String, level: String, csr: PKCS10CertificationRequest): String {
        val duids = subjectAltNames(csr)?.names.orEmpty()
            .map { it.name.toString() }
            .filter { it.startsWith("URN:tizen:deviceid=") }
            .map { it.removePrefix("URN:tizen:deviceid=") }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<device-profile user=\"$userId\" privilege=\"$level\">\n" +
            duids.joinToString("") { "  <device id=\"$it\"/>\n" } + "</device-profile>\n"
    }

    private class Ca(certificateAsset: String, keyFile: String) {
        val certificate = File("src/main/assets/ca/$certificateAsset").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val key: PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
                File("stubs/ca/$keyFile").readText().substringAfter("-----\n").substringBefore("-----END"),
            )),
        )

        fun sign(csr: PKCS10CertificationRequest, altNames: GeneralNames?): String {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                certificate, BigInteger.valueOf(System.nanoTime()), Date(now - 60_000), Date(now + 365L * 24 * 3600 * 1000),
                csr.subject, JcaPKCS10CertificationRequest(csr).publicKey,
            )
            altNames?.let { builder.addExtension(Extension.subjectAlternativeName, false, it) }
            val signed = JcaX509CertificateConverter().getCertificate(
                builder.build(JcaContentSignerBuilder("SHA256withRSA").build(key)),
            )
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(signed.encoded) +
                "\n-----END CERTIFICATE-----\n"
        }
    }

    override fun close() = server.stop(0)
}
