/*
 * Holds a private key with author and distributor chains, derives the device IDs that the
 * distributor leaf certificate lists, and checks expiry against the first certificate of each
 * chain.
 */
package com.example.tizenxupertvinstaller.cert

import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x509.GeneralName

/** Samsung signing material: private key with author and distributor certificate chains. */
class SigningProfile(
    val userId: String,
    val email: String,
    val privilegeLevel: String,
    val privateKey: PrivateKey,
    val authorChain: List<X509Certificate>,
    val distributorChain: List<X509Certificate>,
) {
    /**
     * Computed on first use: keeps URI subject alternative names of the distributor leaf that
     * start with URN:tizen:deviceid= in any case, minus that prefix and trimmed; for example,
     * "urn:tizen:deviceid=ABC " gives "ABC".
     */
    val coveredDuids: Set<String> by lazy {
        distributorChain.first().subjectAlternativeNames.orEmpty()
            .mapNotNull { entry ->
                val type = entry[0]
                val value = entry[1]
                if (type == GeneralName.uniformResourceIdentifier && value is String && value.startsWith("URN:tizen:deviceid=", ignoreCase = true)) value
                    .substring("URN:tizen:deviceid=".length)
                    .trim()
                else null
            }
            .toSet()
    }

    fun covers(duid: String): Boolean = coveredDuids.any { it.equals(duid, ignoreCase = true) }

    /**
     * Counts as expired only when now is strictly after notAfter.
     */
    fun authorExpired(now: Date = Date()): Boolean = now.after(authorChain.first().notAfter)

    fun distributorExpired(now: Date = Date()): Boolean = now.after(distributorChain.first().notAfter)
}
