package com.example.tizenxupertvinstaller.ui.remote

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.tizenxupertvinstaller.discovery.TvDiscovery
import com.example.tizenxupertvinstaller.net.LocalNetwork
import com.example.tizenxupertvinstaller.remote.SamsungRemote
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RemoteViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val APP_ID = "XuperTVapp.XuperTV"
        const val MAX_RETRIES = 6
        const val RETRY_DELAY_MS = 1000L
    }

    private val prefs = application.getSharedPreferences("installer", Context.MODE_PRIVATE)

    private val _status = MutableStateFlow<RemoteStatus>(RemoteStatus.NoTv)
    val status: StateFlow<RemoteStatus> = _status.asStateFlow()

    /** Último corte de la conexión, con hora y motivo, para diagnosticar después. */
    private val _lastDrop = MutableStateFlow<String?>(null)
    val lastDrop: StateFlow<String?> = _lastDrop.asStateFlow()
    private var drops = 0
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    private var remote: SamsungRemote? = null
    private var job: Job? = null
    private var ip: String? = null

    /** Tecla pulsada justo cuando el canal acababa de caerse; se reintenta al reconectar. */
    private var pendingKey: String? = null
    private var retries = 0

    /** Empieza (o reanuda) el control del televisor en [tvIp]. */
    fun connect(tvIp: String) {
        // The old channel is closed and unset first, so its late events fail the check against
        // remote and are ignored.
        disconnect()
        // An explicit connect starts with a fresh retry budget.
        retries = 0
        open(tvIp)
    }

    private fun open(tvIp: String) {
        ip = tvIp
        // El canal se abre por la Wi-Fi del teléfono aunque haya otra red con salida a Internet.
        val network = LocalNetwork.find(getApplication())
        // Without Wi-Fi no channel is started, and retrying stops here too.
        if (network == null) {
            _status.value = RemoteStatus.Disconnected("el teléfono no está conectado a una red Wi-Fi")
            return
        }
        _status.value = RemoteStatus.Connecting

        val remote = SamsungRemote(tvIp, network.socketFactory())
        this.remote = remote
        // This flag belongs to this open call, so each reopened channel tracks its own first
        // connection.
        var wasConnected = false

        job = viewModelScope.launch(Dispatchers.IO) {
            val token = prefs.getString(tokenKey(tvIp), null)
            remote.run(token) { event ->
                if (this@RemoteViewModel.remote != remote) return@run  // superado por una reconexión
                when (event) {
                    SamsungRemote.Event.AwaitingApproval -> {
                        _status.value = RemoteStatus.AwaitingApproval
                    }

                    SamsungRemote.Event.Denied -> {
                        _status.value = RemoteStatus.Denied
                    }

                    is SamsungRemote.Event.Connected -> {
                        wasConnected = true
                        // A successful connection restores the full retry budget for the next
                        // drop.
                        retries = 0
                        // The stored token is replaced only when the event carries one.
                        event.token?.let { prefs.edit().putString(tokenKey(tvIp), it).apply() }
                        _status.value = RemoteStatus.Connected
                        // The key that failed on the dead socket is sent once on the new channel,
                        // then cleared.
                        pendingKey?.let { remote.sendKey(it) }
                        pendingKey = null
                    }

                    is SamsungRemote.Event.Closed -> {
                        // Un corte tras haber conectado queda registrado.
                        if (wasConnected) noteDrop(event.reason)
                        // retries > 0 means a reopened channel closed before connecting, so
                        // retrying continues. A first attempt that never connected goes straight
                        // to Disconnected.
                        if (wasConnected || retries > 0) {
                            if (reopen(remote, tvIp)) return@run
                        }
                        _status.value = RemoteStatus.Disconnected(event.reason)
                    }
                }
            }
        }
    }

    /** Registra un corte con hora y motivo para poder diagnosticar después. */
    private fun noteDrop(reason: String) {
        val n = ++drops
        _lastDrop.value = "Desconexión $n · ${synchronized(clock) { clock.format(System.currentTimeMillis()) }} · $reason"
    }

    /** Vuelve a abrir el canal con un pequeño retardo. false si se agotaron los intentos. */
    private fun reopen(dead: SamsungRemote, tvIp: String): Boolean {
        if (retries >= MAX_RETRIES) return false
        retries++
        _status.value = RemoteStatus.Connecting
        viewModelScope.launch {
            // The wait grows by one second per attempt: 1 s, 2 s, … 6 s, so about 21 s in all
            // before giving up.
            delay(RETRY_DELAY_MS * retries)
            // Reopen only if no connect, disconnect or earlier reopen has replaced this channel
            // since the retry was scheduled. Otherwise the delayed retry does nothing.
            if (remote == dead) {
                dead.close()
                open(tvIp)
            }
        }
        return true
    }

    /** Envía una pulsación. [key] es un nombre de tecla Samsung. */
    fun press(key: String) {
        val r = remote ?: return
        val tvIp = ip ?: return
        viewModelScope.launch(Dispatchers.IO) {
            if (!r.sendKey(key)) {
                if (remote != r) return@launch  // ya sustituida; esa conexión gestiona su reintento
                // El socket ya murió: se anota el corte y la tecla y se reabre el canal
                // en lugar de rendirse.
                noteDrop("no se pudo enviar la tecla (${r.lastError ?: "sin detalle"})")
                pendingKey = key
                // With no retries left, the pending key is dropped so a later connection won't
                // send it.
                if (!reopen(r, tvIp)) {
                    pendingKey = null
                    _status.value = RemoteStatus.Disconnected(
                        "no se pudo enviar la tecla (${r.lastError ?: "sin detalle"})",
                    )
                }
            }
        }
    }

    /** Abre TizenXuper TV en el televisor. */
    fun launchApp() {
        val tvIp = ip ?: return
        val network = LocalNetwork.find(getApplication()) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val conn = network.openConnection(URL("http://$tvIp:${TvDiscovery.REST_PORT}/api/v2/applications/$APP_ID")) as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 4000
                conn.readTimeout = 10000
                conn.doOutput = true
                // The POST has an empty body with a declared length of zero.
                conn.setFixedLengthStreamingMode(0)
                conn.outputStream.close()
                val code = conn.responseCode
                conn.disconnect()
                // Launch failures are reported through lastDrop, and status does not change.
                if (code !in 200..299) {
                    _lastDrop.value = "No se pudo abrir TizenXuper TV: el televisor respondió $code"
                }
            } catch (e: Exception) {
                _lastDrop.value = "No se pudo abrir TizenXuper TV: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    fun disconnect() {
        remote?.close()
        remote = null
        job?.cancel()
        job = null
        pendingKey = null
        _status.value = RemoteStatus.NoTv
    }

    override fun onCleared() = disconnect()

    private fun tokenKey(ip: String) = "remote_token_$ip"
}
