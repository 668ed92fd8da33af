package com.example.tizenxupertvinstaller.readiness

import com.example.tizenxupertvinstaller.discovery.TvDiscovery
import com.example.tizenxupertvinstaller.discovery.TvInfo
import com.example.tizenxupertvinstaller.net.LocalNetwork
import com.example.tizenxupertvinstaller.sdb.SdbClient
import com.example.tizenxupertvinstaller.sdb.SdbException
import com.example.tizenxupertvinstaller.sdb.SdbFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Comprueba, por el estado REST y el servicio sdb de la TV, si se puede
 * instalar la app.
 */
object TvReadiness {
    private const val APP_ID = "XuperTVapp.XuperTV"

    /**
     * Checks run in order: both ports closed, developer mode off, SDB closed; only then is an SDB
     * session opened.
     */
    suspend fun check(
        local: LocalNetwork,
        ip: String,
        log: (String) -> Unit,
    ): ReadinessResult = withContext(Dispatchers.IO) {
        val tv = TvDiscovery.refresh(local, ip)
        log("Televisor $ip: REST ${if (tv.restOpen) "abierto" else "cerrado"}, " +
            "SDB ${if (tv.sdbOpen) "abierto" else "cerrado"}, " +
            "modo desarrollador=${tv.developerMode ?: "?"}, " +
            "Host PC IP=${tv.developerIp ?: "?"}, modelo=${tv.modelName ?: "?"}")

        // Either port open means the TV answered, so it is not reported unreachable.
        if (!tv.restOpen && !tv.sdbOpen) {
            return@withContext ReadinessResult.Blocked(tv, TvProblem.Unreachable)
        }
        // Only an explicit "0" blocks; an unknown mode (null) falls through to the SDB checks.
        if (tv.developerMode == "0") {
            return@withContext ReadinessResult.Blocked(tv, TvProblem.DeveloperModeOff)
        }
        // IP de host configurada en el modo desarrollador, solo si no es la
        // de este telefono.
        val mismatchTvIp = tv.developerIp?.takeIf { it != local.ip }
        // With the SDB port closed and developer mode not off, a differing host IP is reported;
        // otherwise a restart is needed.
        if (!tv.sdbOpen) {
            val problem = if (mismatchTvIp != null)
                TvProblem.HostIpMismatch(mismatchTvIp, local.ip) else TvProblem.NeedsRestart
            return@withContext ReadinessResult.Blocked(tv, problem)
        }
        try {
            val (duid, app) = readDuid(local, tv.ip, log)
            return@withContext ReadinessResult.Ready(tv, duid, app)
        } catch (e: SdbException) {
            log("SDB ${tv.ip}: ${e.failure} - ${e.message}")
            return@withContext ReadinessResult.Blocked(
                tv,
                problemFor(e, tv, local.ip),
            )
        }
    }

    /** Conecta SDB y lee DUID + estado de instalacion. Lanza SdbException. */
    internal fun readDuid(
        local: LocalNetwork,
        ip: String,
        log: (String) -> Unit,
    ): Pair<String, InstalledApp?> {
        // Abre tcp:26101, lee DUID y estado de la app, y cierra la conexion.
        return SdbClient(ip, TvDiscovery.SDB_PORT, 6000, local.socketFactory()).use { sdb ->
            sdb.connect()
            val duid = sdb.readDuid()
            log("DUID leido del televisor: $duid")
            // Estado de instalacion, best-effort: un fallo al leer la lista
            // no debe perder el DUID ya leido.
            val app = try {
                InstalledApp.find(sdb.runShell("0 vd_applist", 20000), APP_ID)
            } catch (e: Exception) {
                log("No se pudo leer la lista de apps: ${e.message}")
                null
            }
            log(
                if (app == null) "TizenXuper TV no está instalada"
                else "TizenXuper TV ya instalada: paquete ${app.version}, ${app.installDate}",
            )
            duid to app
        }
    }

    /** Traduce un fallo de SDB al problema que se muestra al usuario. */
    fun problemFor(
        error: SdbException,
        tv: TvInfo?,
        phoneIp: String,
    ): TvProblem {
        // A null TV or a matching host IP gives no mismatch, so the generic problem is used.
        val mismatchTvIp = tv?.developerIp?.takeIf { it != phoneIp }
        return when (error.failure) {
            // Rejection-type failures report the host IP mismatch first when there is one.
            SdbFailure.REFUSED -> mismatchTvIp?.let { TvProblem.HostIpMismatch(it, phoneIp) }
                ?: TvProblem.NeedsRestart

            SdbFailure.RESET, SdbFailure.NO_REPLY ->
                mismatchTvIp?.let { TvProblem.HostIpMismatch(it, phoneIp) }
                    ?: TvProblem.SdbRejected(phoneIp)
            // Network-level failures ignore the host IP, since the TV was never reached.
            SdbFailure.CONNECT_TIMEOUT, SdbFailure.UNREACHABLE -> TvProblem.Unreachable
            SdbFailure.DENIED -> mismatchTvIp?.let { TvProblem.HostIpMismatch(it, phoneIp) }
                ?: TvProblem.CommandDenied(phoneIp)
            SdbFailure.PROTOCOL, SdbFailure.TRANSFER ->
                TvProblem.Other(error.message ?: "")
        }
    }
}
