package com.example.tizenxupertvinstaller.cert

import android.content.Context
import com.example.tizenxupertvinstaller.samsung.SamsungToken
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Samsung certificate lifecycle: generate a key, get an author certificate once, then
 * add device IDs one at a time (the distributor certificate covers up to 10 devices).
 */
class CertificateProvisioner(
    private val context: Context,
    private val api: SvdcaClient,
    private val store: CertificateStore
) {
    /**
     * Returns a profile that authorizes [duid], reusing the saved profile when it is still
     * valid and already covers it.
     */
    fun ensure(
        token: SamsungToken,
        duid: String,
        progress: (String) -> Unit
    ): SigningProfile {
        // A blank session fails with IOException before any key is generated or request sent.
        if (token.accessToken.isBlank() || token.userId.isBlank()) {
            throw IOException("Samsung no devolvió una sesión válida.")
        }
        if (token.email.isBlank()) {
            // The distributor certificate request needs the user's email.
            throw SamsungEmailMissingException()
        }

        // A profile whose author certificate has expired, or that was saved at another privilege
        // level, counts as absent, so a new key and author certificate follow.
        val saved = store.load(token.userId)
            ?.takeIf { !it.authorExpired() && it.privilegeLevel == PRIVILEGE_LEVEL }

        // The saved profile is returned only if it covers this device and its distributor
        // certificate is still valid.
        if (saved != null && saved.covers(duid) && !saved.distributorExpired()) {
            return saved
        }

        val keyPair: KeyPair
        val authorChain: List<X509Certificate>
        val existingDuids: Set<String>

        if (saved != null) {
            // The author certificate is still good; only the distributor certificate (which
            // lists the device IDs) needs re-issuing.
            progress("Agregando este televisor a tu certificado…")
            // Reusing the saved private key with the author leaf's public key keeps the new
            // distributor certificate on the same key as the author certificate.
            keyPair = KeyPair(saved.authorChain.first().publicKey, saved.privateKey)
            authorChain = saved.authorChain
            existingDuids = saved.coveredDuids
        } else {
            progress("Generando claves…")
            keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

            progress("Pidiendo certificado de autor a Samsung…")
            val authorCert = parse(api.signAuthorCsr(token, CertificateRequests.authorCsr(keyPair)))
            // Each chain is the leaf followed by its bundled issuer.
            authorChain = listOf(authorCert, issuerFor(authorCert, AUTHOR_CA))
            existingDuids = emptySet()
        }

        progress("Pidiendo certificado de distribuidor para este televisor…")
        // Keep the devices already authorized, up to MAX_DUIDS in total.
        val allDuids = buildDuids(duid, existingDuids)
        val signed = api.signDistributorCsr(
            token,
            CertificateRequests.distributorCsr(keyPair, allDuids, token.email),
            PRIVILEGE_LEVEL
        )
        val distributorCert = parse(signed.certificate)
        val distributorChain = listOf(distributorCert, issuerFor(distributorCert, DISTRIBUTOR_CA))

        val profile = SigningProfile(
            userId = token.userId,
            email = token.email,
            privilegeLevel = PRIVILEGE_LEVEL,
            privateKey = keyPair.private,
            authorChain = authorChain,
            distributorChain = distributorChain
        )
        // Throws IllegalStateException rather than IOException, and nothing is saved.
        check(profile.covers(duid)) { "El certificado de Samsung no incluye este televisor." }

        progress("Guardando certificados…")
        store.save(profile, signed.deviceProfileXml)
        return profile
    }

    /** The new device first, then as many of the previously authorized devices as fit. */
    private fun buildDuids(newDuid: String, existing: Set<String>): List<String> {
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        // The new ID comes first, so the cut to MAX_DUIDS never drops it. Duplicates are compared
        // case-insensitively and keep the first spelling. For example, "ab" with {"AB", "CD"}
        // gives ["ab", "CD"].
        for (duid in listOf(newDuid) + existing) {
            if (seen.add(duid.uppercase())) result.add(duid)
        }
        // With 12 distinct IDs, the last two earlier devices, in the set's iteration order, lose
        // authorization.
        return result.take(MAX_DUIDS)
    }

    private fun parse(bytes: ByteArray): X509Certificate {
        return try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
        } catch (e: Exception) {
            // Any parse failure, including a non-X.509 result, surfaces as IOException.
            throw IOException("Samsung devolvió un certificado que no se pudo leer.", e)
        }
    }

    /**
     * Tries the preferred CA file first and then the rest, and returns whichever's subject
     * matches the certificate's issuer.
     */
    private fun issuerFor(leaf: X509Certificate, preferred: String): X509Certificate {
        val order = listOf(preferred) + CA_FILES.filter { it != preferred }
        for (file in order) {
            val ca = context.assets.open("ca/$file").use { stream ->
                CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
            }
            // The first CA whose subject equals the leaf's issuer name is returned.
            if (ca.subjectX500Principal == leaf.issuerX500Principal) return ca
        }
        throw IOException("El certificado de Samsung fue emitido por una autoridad desconocida (${leaf.issuerX500Principal}).")
    }

    companion object {
        private const val AUTHOR_CA = "vd_tizen_dev_author_ca.cer"

        private const val DISTRIBUTOR_CA = "vd_tizen_dev_public2.crt"

        private const val MAX_DUIDS = 10

        const val PRIVILEGE_LEVEL = "partner"

        // CA certificates bundled under assets/ca, in the order tried for issuer matching.
        private val CA_FILES = listOf(AUTHOR_CA, DISTRIBUTOR_CA, "vd_tizen_dev_partner2.crt")
    }
}
