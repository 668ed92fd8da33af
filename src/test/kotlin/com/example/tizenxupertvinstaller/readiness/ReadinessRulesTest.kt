/*
 * Checks two pure rules from the readiness code. The first is which TvProblem
 * TvReadiness.problemFor reports for an SdbFailure, given the TV's recorded developer IP (or no TV
 * info) and the phone's address. The second is how InstalledApp.find reads one app's record out of
 * applist text. Every failure is wrapped in an SdbException with the same detail string, so the
 * fallback case can show that text passing through.
 */
package com.example.tizenxupertvinstaller.readiness

import com.example.tizenxupertvinstaller.discovery.TvInfo
import com.example.tizenxupertvinstaller.sdb.SdbException
import com.example.tizenxupertvinstaller.sdb.SdbFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReadinessRulesTest {
    private val phone = "10.0.0.7"
    private val pointsElsewhere = TvInfo("10.0.0.5", developerIp = "10.0.0.9")
    private val pointsHere = TvInfo("10.0.0.5", developerIp = phone)

    private fun problem(failure: SdbFailure, tv: TvInfo?) =
        TvReadiness.problemFor(SdbException(failure, "detalle"), tv, phone)

    @Test
    fun sdbFailuresMapToTheProblemShown() {
        // A refused or denied connection to a TV whose developer IP is another host gives a
        // mismatch naming both addresses. The same refusal from a TV that points at the phone asks
        // for a restart instead.
        assertEquals(TvProblem.HostIpMismatch("10.0.0.9", phone), problem(SdbFailure.REFUSED, pointsElsewhere))
        assertEquals(TvProblem.NeedsRestart, problem(SdbFailure.REFUSED, pointsHere))
        assertEquals(TvProblem.SdbRejected(phone), problem(SdbFailure.NO_REPLY, null))
        assertEquals(TvProblem.Unreachable, problem(SdbFailure.CONNECT_TIMEOUT, pointsElsewhere))
        assertEquals(TvProblem.HostIpMismatch("10.0.0.9", phone), problem(SdbFailure.DENIED, pointsElsewhere))
        assertEquals(TvProblem.Other("detalle"), problem(SdbFailure.TRANSFER, pointsHere))
    }

    @Test
    fun applistRecordsAreReadByAppId() {
        val applist = """
            app_tizen_id = org.tizen.other
            app_version = 151.0
            ----------------------------------
            app_tizen_id = XuperTVapp.XuperTV
            app_version = 2.0.1
            app_version = 2.0.3
            --
            ----------------------------------
            app_tizen_id = XuperTVapp.XuperTV
            app_version = 9.9.9
        """.trimIndent()
        // Within the first record for the id, the later app_version line wins (2.0.3 over 2.0.1),
        // and the later record with 9.9.9 is not used.
        assertEquals(InstalledApp("2.0.3", ""), InstalledApp.find(applist, "XuperTVapp.XuperTV"))
        assertEquals("151.0", InstalledApp.find(applist, "org.tizen.other")?.version)
        assertNull(InstalledApp.find(applist, "missing.app"))
    }
}
