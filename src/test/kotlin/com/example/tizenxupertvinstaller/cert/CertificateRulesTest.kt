/*
 * Unit tests for SigningProfile and CertificateStore, built on real X.509 certificates made with
 * Bouncy Castle from one RSA key pair. certificate() issues a self-signed certificate valid from
 * one day before notAfter, with optional URI subject alternative names. profile() puts a plain
 * certificate in its first chain and a certificate carrying the URIs in its second. The tests
 * check which device ids the URIs cover, when each chain counts as expired, and that a store reads
 * saved profiles back while skipping a damaged folder.
 */
package com.example.tizenxupertvinstaller.cert

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CertificateRulesTest {
    /**
     * 1024 bits keeps key generation quick; the pair only signs these test certificates and sits
     * in the profiles.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    /**
     * Rounded down to whole seconds, so soon equals the notAfter read back from a certificate,
     * about one hour ahead; later is one hour after soon.
     */
    private val soon = Date((System.currentTimeMillis() / 1000 + 3600) * 1000)
    private val later = Date(soon.time + 3600_000)

    private fun certificate(notAfter: Date, vararg uris: String): X509Certificate {
        val name = X500Name("CN=test")
        // notBefore lies one day before notAfter, so at soon the certificate has already started;
        // subject and issuer are the same name.
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(notAfter.time - 86_400_000), notAfter, name, keys.public)
        if (uris.isNotEmpty()) {
            val names = uris.map { GeneralName(GeneralName.uniformResourceIdentifier, it) }
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.toTypedArray()))
        }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
    }

    private fun profile(userId: String, notAfter: Date, vararg uris: String) = SigningProfile(
        userId, "$userId@example.com", "partner", keys.private,
        listOf(certificate(notAfter)), listOf(certificate(notAfter, *uris)),
    )

    @Test
    fun coverageAndExpiryComeFromTheLeafCertificates() {
        // Only the deviceid URI adds a covered id: the urn:tizen:DEVICEID= key matches despite its
        // case, and the value ab12CD34ef is kept as given. The empty packageid and the http URI
        // add nothing.
        val profile = profile("u", soon, "URN:tizen:packageid=", "urn:tizen:DEVICEID=ab12CD34ef", "http://example.com/deviceid=X")
        assertEquals(setOf("ab12CD34ef"), profile.coveredDuids)
        // covers ignores case: AB12cd34EF matches ab12CD34ef, and X, which appeared only in the
        // http URI, is not covered.
        assertTrue(profile.covers("AB12cd34EF"))
        assertFalse(profile.covers("X"))
        // A certificate is expired only after notAfter: at soon itself it is not expired, and one
        // second later it is.
        assertFalse(profile.authorExpired(soon))
        assertTrue(profile.authorExpired(Date(soon.time + 1000)))
        assertFalse(profile.distributorExpired(soon))
        assertTrue(profile.distributorExpired(Date(soon.time + 1000)))
    }

    @Test
    fun storeReadsProfilesBackAndSkipsDamagedOnes() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = CertificateStore(context)
        store.save(profile("user-a", soon, "URN:tizen:deviceid=DUID1"), "<device-profile/>".toByteArray())
        store.save(profile("user-b", later, "URN:tizen:deviceid=DUID1"), null)
        // A folder whose profile.json cannot be parsed must be skipped, so all() still returns the
        // two good profiles.
        File(context.filesDir, "samsung-certs/damaged").apply { mkdirs() }.resolve("profile.json").writeText("{")

        val reread = CertificateStore(context)
        assertEquals(2, reread.all().size)
        // Both profiles cover DUID1; findCovering matches the lower-case duid1 and returns user-b
        // here.
        assertEquals("user-b", reread.findCovering("duid1")?.userId)
        val a = reread.load("user-a")!!
        assertEquals("user-a@example.com" to "partner", a.email to a.privilegeLevel)
        // The device-profile bytes saved with user-a come back unchanged. user-b was saved with
        // null and returns none, and no profile covers DUID2.
        assertArrayEquals("<device-profile/>".toByteArray(), reread.deviceProfileXml(a))
        assertNull(reread.deviceProfileXml(reread.load("user-b")!!))
        assertNull(reread.findCovering("DUID2"))
    }
}
