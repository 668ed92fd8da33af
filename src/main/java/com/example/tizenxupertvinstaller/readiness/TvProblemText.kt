/*
 * Builds the user-facing guidance for readiness failures: `text()` maps each `TvProblem` to a
 * title, a short explanation and numbered fix steps. `userMessage()` walks an exception's cause
 * chain and turns the first recognized type into one line of display text. SDB errors go through
 * `TvReadiness.problemFor` and then `text()`. Network and TLS failures get fixed sentences.
 * Repeated steps are shared through the private constants at the bottom.
 */
package com.example.tizenxupertvinstaller.readiness

import com.example.tizenxupertvinstaller.sdb.SdbException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** IP del móvil si la sabemos; si no, una frase sin número que nunca confunda. */
fun TvProblem.text(phoneIp: String? = null): ProblemText {
    // Only null triggers the fallback phrase, so the steps still read as a sentence when the
    // phone's IP is unknown.
    val host = phoneIp ?: "la IP de este teléfono"
    // Because this `when` is the return value, it must cover every `TvProblem` case, so a new case
    // needs its own branch here.
    return when (this) {
        TvProblem.NoWifi -> ProblemText(
            title = "Sin conexión Wi-Fi",
            body = "Conecta este teléfono a la misma red Wi-Fi que tu televisor y vuelve a buscar."
        )

        TvProblem.Unreachable -> ProblemText(
            title = "El televisor no responde",
            body = "No contesta en esa dirección.",
            steps = listOf(
                "Enciende el televisor (que no esté en reposo).",
                "Conecta este teléfono a la misma red Wi-Fi que el televisor.",
                "Si escribiste la IP, compárala con Configuración › General › Red › Estado de la red.",
                RECHECK
            )
        )

        // This branch and `HostIpMismatch` both have the user type `host` into Host PC IP and then
        // restart the TV, so the new address takes effect before `RECHECK`.
        TvProblem.DeveloperModeOff -> ProblemText(
            title = "Modo desarrollador desactivado",
            body = "Hay que activarlo una sola vez para poder instalar.",
            steps = listOf(
                OPEN_DEV_MODE,
                "Activa Developer mode (On).",
                "En Host PC IP escribe $host y pulsa OK.",
                RESTART_TV,
                RECHECK
            )
        )

        is TvProblem.HostIpMismatch -> ProblemText(
            title = "El televisor apunta a otro dispositivo",
            body = "Solo acepta instalaciones desde $tvHostIp. Cámbialo por este teléfono ($host):",
            steps = listOf(
                OPEN_DEV_MODE,
                "En Host PC IP borra $tvHostIp, escribe $host y pulsa OK.",
                RESTART_TV,
                RECHECK
            )
        )

        // Unlike `DeveloperModeOff`, this case asks for no settings change, only a restart and a
        // wait before rechecking.
        TvProblem.NeedsRestart -> ProblemText(
            title = "Reinicia el televisor",
            body = "El Modo desarrollador está bien, pero el televisor aún no abrió la conexión para instalar.",
            steps = listOf(
                RESTART_TV,
                "Espera a que cargue la pantalla de inicio.",
                RECHECK
            )
        )

        is TvProblem.SdbRejected -> ProblemText(
            title = "El televisor rechazó la conexión",
            body = "Otro equipo puede estar conectado al televisor.",
            steps = listOf(
                "Cierra Apps2Samsung, Tizen Studio o este instalador en otro dispositivo.",
                "Revisa que el Host PC IP del Modo desarrollador sea $host.",
                RECHECK
            )
        )

        // This case needs no settings change, so the steps only concern Wi-Fi signal and a retry.
        TvProblem.Timeout -> ProblemText(
            title = "El televisor dejó de responder",
            body = "La conexión se abrió pero el televisor no contestó.",
            steps = listOf(
                "Acerca el teléfono al router o revisa la señal Wi-Fi.",
                RECHECK
            )
        )

        is TvProblem.CommandDenied -> ProblemText(
            title = "El televisor no dio permiso",
            body = "Se conectó, pero el televisor no dejó leer sus datos. " +
                "Suele pasar cuando el Modo desarrollador no quedó aplicado para este teléfono.",
            steps = listOf(
                OPEN_DEV_MODE,
                "Comprueba que Host PC IP sea exactamente $host y pulsa OK.",
                RESTART_TV,
                RECHECK,
                "Si sigue igual, escríbenos por Soporte con el modelo de tu televisor."
            )
        )

        is TvProblem.Other -> ProblemText(
            title = "No se pudo leer el televisor",
            body = "El televisor respondió algo inesperado. Detalle: $detail",
            steps = listOf(
                RESTART_TV,
                RECHECK
            )
        )
    }
}

// Pasos que se repiten en la guía.
private const val OPEN_DEV_MODE = "En el control remoto abre Apps y marca 1 2 3 4 5."
/**
 * `RESTART_TV` is shared by the `DeveloperModeOff`, `HostIpMismatch`, `NeedsRestart`,
 * `CommandDenied` and `Other` branches, so editing it changes all of them.
 */
private const val RESTART_TV =
    "Reinicia el televisor: mantén pulsado el botón de encendido 5 segundos, hasta ver el logo de Samsung."
private const val RECHECK = "Toca «Comprobar»."

/**
 * Traduce un error crudo (IOException, SdbException…) a un texto para
 * mostrarle al usuario final: sin jerga, con el siguiente paso. Recorre la
 * cadena de causas por si llega envuelto. [phoneIp] es la IP del móvil para
 * mensajes precisos cuando sea conocida.
 */
fun Throwable.userMessage(phoneIp: String? = null): String {
    // The loop checks the outermost throwable first, so the first matching type in the chain
    // decides the message even if a deeper cause would also match.
    var t: Throwable? = this
    while (t != null) {
        when (t) {
            is SdbException -> {
                // `problemFor` gets an empty string when the IP is unknown, while `text` below
                // gets the nullable value so its fallback phrase can apply.
                val p = TvReadiness.problemFor(t, null, phoneIp.orEmpty())
                val text = p.text(phoneIp)
                // For `NeedsRestart`, the result is the title, a period, the body, then steps
                // numbered "1." to "3.", all joined by single spaces.
                return "${text.title}. ${text.plain}"
            }
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException ->
                return "No hay conexión a internet o el servidor no responde. " +
                    "Revisa tu conexión e inténtalo de nuevo."
            is SocketTimeoutException ->
                return "La conexión tardó demasiado. Revisa tu conexión e inténtalo de nuevo."
            is SSLException ->
                return "No se pudo establecer una conexión segura. Revisa la fecha y hora del teléfono."
        }
        // The walk ends when a throwable has no cause, after which the unmatched fallback below is
        // used.
        t = t.cause
    }
    // Only the outer throwable's own message is used here, never a cause's; if that message is
    // null, the class simple name is shown instead.
    return message ?: javaClass.simpleName
}
