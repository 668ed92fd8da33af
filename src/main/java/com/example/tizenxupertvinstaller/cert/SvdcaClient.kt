/*
 * Uploads Author and Distributor certificate signing requests to Samsung's signing service as
 * multipart form posts and returns the signed bytes. Author signing makes one request. Distributor
 * signing sends the same fields and CSR twice: first to the v1 endpoint for the device profile
 * XML, then to v3 for the certificate. Every request goes through post, which builds the whole
 * body in memory, sends it, and turns a non-2xx reply into SamsungApiException with a message from
 * describeError. No state is kept between calls, and each request opens and closes its own
 * connection.
 */
package com.example.tizenxupertvinstaller.cert

import com.example.tizenxupertvinstaller.net.readUpTo
import com.example.tizenxupertvinstaller.net.settingUrl
import com.example.tizenxupertvinstaller.samsung.SamsungToken
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/** Samsung server-side signing for the Author and Distributor CSRs. */
class SvdcaClient {
    /**
     * Returns the body of a 2xx response as is; any other status throws.
     */
    fun signAuthorCsr(
        token: SamsungToken,
        csrPem: ByteArray,
    ): ByteArray =
        post(
            endpoint = AUTHORS_V3,
            textFields =
                listOf(
                    "access_token" to token.accessToken,
                    "user_id" to token.userId,
                    "platform" to PLATFORM,
                ),
            csrFileName = "author.csr",
            csr = csrPem,
        )

    /**
     * The two requests run in sequence; if the v3 call throws after v1 succeeded, the profile is
     * lost with the exception.
     */
    fun signDistributorCsr(
        token: SamsungToken,
        csrPem: ByteArray,
        privilegeLevel: String,
    ): DistributorResponse {
        // The same field list serves both calls; privilegeLevel is lowercased, so "Public" is sent
        // as "public".
        val textFields =
            listOf(
                "access_token" to token.accessToken,
                "user_id" to token.userId,
                "privilege_level" to privilegeLevel.lowercase(),
                "developer_type" to "Individual",
                "platform" to PLATFORM,
            )
        val profile =
            post(
                endpoint = DISTRIBUTORS_V1,
                textFields = textFields,
                csrFileName = "distributor.csr",
                csr = csrPem,
            )
        val certificate =
            post(
                endpoint = DISTRIBUTORS_V3,
                textFields = textFields,
                csrFileName = "distributor.csr",
                csr = csrPem,
            )
        return DistributorResponse(profile, certificate)
    }

    private fun post(
        endpoint: String,
        textFields: List<Pair<String, String>>,
        csrFileName: String,
        csr: ByteArray,
    ): ByteArray {
        // The boundary is "----tizenxuper" followed by 32 hex characters of a random UUID.
        val boundary = "----tizenxuper" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        // Each text field becomes its own part; values are inserted without escaping.
        for ((name, value) in textFields) {
            body.writePart(
                "--$boundary\r\n" +
                    "Content-Type: text/plain; charset=utf-8\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n",
            )
        }
        body.writePart(
            "--$boundary\r\nContent-Disposition: form-data; name=\"csr\"; " +
                "filename=\"$csrFileName\"\r\n\r\n",
        )
        // The CSR bytes go in unchanged, with no Content-Type header on this part.
        body.write(csr)
        // The leading CRLF ends the CSR part before the closing delimiter.
        body.writePart("\r\n--$boundary--\r\n")
        val payload = body.toByteArray()

        val url = URL(settingUrl(endpoint))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The body length must be known up front, which is why the payload is fully built
            // before connecting.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            return if (code in 200..299) {
                // At most MAX_RESPONSE bytes are requested through readUpTo.
                connection.inputStream.use { it.readUpTo(MAX_RESPONSE) }
            } else {
                // When errorStream is null, the body falls back to an empty string.
                val errorBody =
                    connection.errorStream?.use { it.readUpTo(MAX_RESPONSE) }?.toString(Charsets.UTF_8).orEmpty()
                throw SamsungApiException(describeError(code, errorBody))
            }
        } finally {
            // Runs on both success and throw.
            connection.disconnect()
        }
    }

    private fun ByteArrayOutputStream.writePart(text: String) {
        write(text.toByteArray(Charsets.UTF_8))
    }

    /** Maps the server error to a readable message; HTTP 403 is reported as too many requests. */
    private fun describeError(code: Int, body: String): String {
        // A 403 returns a fixed message without parsing the body.
        if (code == 403) {
            return "Samsung recibió demasiadas solicitudes. Espera unos minutos e inténtalo de nuevo."
        }
        // Non-JSON input or a missing "error" object yields null; for example,
        // {"error":{"name":"X","code":"400"}} gives "name=X, code=400".
        val detail = runCatching {
            val err = JSONObject(body).getJSONObject("error")
            listOf("name", "status", "code", "description")
                .mapNotNull { k -> err.optString(k).takeIf { it.isNotBlank() }?.let { "$k=$it" } }
                .joinToString(", ")
        }.getOrNull()
        return "Samsung rechazó la solicitud de certificado (HTTP $code)" +
            if (!detail.isNullOrBlank()) ": $detail" else "."
    }

    class DistributorResponse(
        val deviceProfileXml: ByteArray,
        val certificate: ByteArray,
    )

    private companion object {
        const val PLATFORM = "VD"

        /** v1 endpoint: the device profile XML. */
        const val DISTRIBUTORS_V1 = "https://svdca.samsungqbe.com/apis/v1/distributors"

        /** v3 endpoint: the distributor certificate. */
        const val DISTRIBUTORS_V3 = "https://svdca.samsungqbe.com/apis/v3/distributors"

        /** v3 endpoint: the author certificate. */
        const val AUTHORS_V3 = "https://svdca.samsungqbe.com/apis/v3/authors"

        /**
         * Equals 1,048,576 bytes.
         */
        const val MAX_RESPONSE = 1024 * 1024
    }
}
