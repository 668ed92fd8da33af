package com.example.tizenxupertvinstaller.readiness

/**
 * Reasons the install is blocked; variants with IPs carry the phone's address and, where they
 * differ, the host IP set on the TV.
 */
sealed interface TvProblem {
    /** La TV no responde ni por REST ni por SDB. */
    data object Unreachable : TvProblem

    /** El modo desarrollador esta desactivado en la TV. */
    data object DeveloperModeOff : TvProblem

    /** La TV no respondio a tiempo. */
    data object Timeout : TvProblem

    /** La TV cerro o no contesto la conexion SDB. */
    data class SdbRejected(val phoneIp: String) : TvProblem

    /** SDB no pudo ejecutar comandos. */
    data class CommandDenied(val phoneIp: String) : TvProblem

    /** La TV tiene configurada otra IP de host en el modo desarrollador. */
    data class HostIpMismatch(
        val tvHostIp: String,
        val phoneIp: String,
    ) : TvProblem

    /**
     * El servicio sdb no acepta la conexion aunque el modo desarrollador no
     * esta desactivado: hay que reiniciar la TV.
     */
    data object NeedsRestart : TvProblem

    /** No hay red Wi-Fi utilizable en este telefono. */
    data object NoWifi : TvProblem

    /**
     * Detail comes from the SDB error message and may be empty.
     */
    data class Other(val detail: String) : TvProblem
}
