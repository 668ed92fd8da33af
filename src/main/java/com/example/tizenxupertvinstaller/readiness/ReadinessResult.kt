package com.example.tizenxupertvinstaller.readiness

import com.example.tizenxupertvinstaller.discovery.TvInfo

/** Resultado de evaluar la instalación. */
sealed interface ReadinessResult {
    /** Bloqueado por [problem] en el televisor [tv]. */
    data class Blocked(val tv: TvInfo, val problem: TvProblem) : ReadinessResult

    /** Listo: se puede instalar en [tv] usando [duid]. [installed] si la app ya
     *  está presente (versión instalada en el TV). */
    data class Ready(
        val tv: TvInfo,
        val duid: String,
        val installed: InstalledApp? = null
    ) : ReadinessResult
}
