package com.example.tizenxupertvinstaller.ui.main

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.tizenxupertvinstaller.cert.CertificateProvisioner
import com.example.tizenxupertvinstaller.cert.CertificateStore
import com.example.tizenxupertvinstaller.cert.SvdcaClient
import com.example.tizenxupertvinstaller.discovery.TvDiscovery
import com.example.tizenxupertvinstaller.discovery.TvInfo
import com.example.tizenxupertvinstaller.install.AuthorMismatchException
import com.example.tizenxupertvinstaller.install.InstallOutput
import com.example.tizenxupertvinstaller.install.PackageDownloader
import com.example.tizenxupertvinstaller.install.TvInstallException
import com.example.tizenxupertvinstaller.install.TvInstaller
import com.example.tizenxupertvinstaller.net.LocalNetwork
import com.example.tizenxupertvinstaller.readiness.ReadinessResult
import com.example.tizenxupertvinstaller.readiness.TvReadiness
import com.example.tizenxupertvinstaller.readiness.userMessage
import com.example.tizenxupertvinstaller.samsung.SamsungToken
import com.example.tizenxupertvinstaller.sdb.SdbException
import com.example.tizenxupertvinstaller.signing.CertificateNotYetValidException
import com.example.tizenxupertvinstaller.signing.WgtSigner
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InstallerViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val store = CertificateStore(context)
    private val prefs = context.getSharedPreferences("installer", Context.MODE_PRIVATE)
    private val provisioner = CertificateProvisioner(context, SvdcaClient(), store)

    private val _state = MutableStateFlow(
        InstallerUiState(beta = prefs.getBoolean(KEY_BETA, false)),
    )
    val state: StateFlow<InstallerUiState> = _state.asStateFlow()

    private var local: LocalNetwork? = null
    private var scanJob: Job? = null
    private var checkJob: Job? = null
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    init {
        scan()
    }

    private fun log(line: String) {
        val stamped = "${synchronized(clock) { clock.format(System.currentTimeMillis()) }} $line"
        // Appending first and then keeping the last 500 entries means the newest lines survive.
        // Memory stays bounded however long the session runs.
        _state.update { it.copy(log = (it.log + stamped).takeLast(500)) }
    }

    /** Busca TVs en la red local; si hay uno solo, lo selecciona. */
    fun scan() {
        // No rescan while an install or a login is in progress.
        if (_state.value.installing || _state.value.showLogin) return
        scanJob?.cancel()
        checkJob?.cancel()
        val net = LocalNetwork.find(context)
        local = net
        if (net == null) {
            log("Sin red Wi-Fi: no hay dirección IPv4 local")
            // Without a local IPv4 address there is nothing to scan. The UI is released at once,
            // but select() will do nothing while local is null.
            _state.update {
                it.copy(
                    localIp = null,
                    noWifi = true,
                    scanning = false,
                    scanDone = true,
                    tvs = emptyList(),
                    selectedIp = null,
                    check = TvCheck.Idle,
                    account = AccountState.Locked,
                )
            }
            return
        }
        // scanDone stays false until the scan ends or is stopped.
        _state.update {
            it.copy(
                localIp = net.ip,
                noWifi = false,
                scanning = true,
                scanDone = false, // se habilita al confirmar el fin del barrido
                tvs = emptyList(),
                selectedIp = null,
                check = TvCheck.Idle,
                account = AccountState.Locked,
                install = InstallState.Idle,
            )
        }
        scanJob = viewModelScope.launch {
            val known = prefs.getString(KEY_LAST_TV, null)
            log(
                "Buscando televisores en ${net.prefix}.0/24 (este teléfono: ${net.ip})",
            )
            log(known?.let { "Último televisor usado: $it" } ?: "No hay un televisor usado antes")
            val found = try {
                // Cada televisor encontrado entra a la lista de inmediato.
                TvDiscovery.scan(net, remembered = known, onFound = { tv ->
                    viewModelScope.launch { addTv(tv) }
                })
            } catch (e: CancellationException) {
                // Rethrow cancellation so that stopScan or a new scan ends the job quietly. It is
                // not logged as a search error.
                throw e
            } catch (e: Exception) {
                log("Error al buscar: ${e.message}")
                emptyList()
            }
            log("Búsqueda terminada: ${found.size} televisor(es)")
            _state.update { it.copy(scanning = false, scanDone = true) }
            // Con un solo TV se selecciona solo.
            if (found.size == 1 && _state.value.selectedIp == null) {
                select(found.first().ip)
            }
            // En la red del emulador el último televisor usado puede no
            // responder a la búsqueda: se añade y se comprueba directamente.
            if (found.isEmpty() && known != null &&
                TvDiscovery.isEmulatorNetwork(net) && _state.value.selectedIp == null
            ) {
                log("$known no respondió a la búsqueda rápida: comprobándolo")
                addTv(TvInfo(ip = known))
                select(known)
            }
        }
    }

    /** Para la búsqueda en curso y libera la UI. */
    fun stopScan() {
        // Already-found TVs stay in the list. Only the remaining search is stopped.
        scanJob?.cancel()
        _state.update { it.copy(scanning = false, scanDone = true) }
    }

    /** Registra un TV a mano por IP y lo selecciona. false si la IP no es
     *  válida, para que la UI lo indique. */
    fun connectManual(ip: String): Boolean {
        val clean = ip.trim()
        // An invalid IP returns false even while busy. A valid one returns true while busy but
        // does nothing.
        if (!IPV4.matches(clean)) return false
        if (_state.value.installing || _state.value.showLogin) return true
        scanJob?.cancel()
        _state.update { it.copy(scanning = false, scanDone = true) }
        addTv(TvInfo(clean))
        select(clean)
        return true
    }

    /** Selecciona un TV y lo somete al test de preparación. */
    fun select(ip: String) {
        // The IP is remembered before the guards below, so it is saved even when there is no
        // network or an install is running.
        prefs.edit().putString(KEY_LAST_TV, ip).apply()
        val net = local ?: return
        if (_state.value.installing || _state.value.showLogin) return
        // Cancel any earlier check so that a late result for a previously selected TV cannot
        // overwrite this one.
        checkJob?.cancel()
        _state.update {
            it.copy(
                selectedIp = ip,
                check = TvCheck.Checking,
                // El DUID (y la cuenta) cambian con el TV seleccionado:
                // se vuelve a evaluar al terminar el test.
                account = AccountState.Locked,
                install = InstallState.Idle,
            )
        }
        checkJob = viewModelScope.launch {
            when (val result = TvReadiness.check(net, ip) { log(it) }) {
                is ReadinessResult.Blocked -> {
                    addTv(result.tv)
                    _state.update {
                        it.copy(
                            check = TvCheck.Blocked(result.tv, result.problem),
                            account = AccountState.Locked,
                        )
                    }
                }
                is ReadinessResult.Ready -> {
                    addTv(result.tv)
                    _state.update {
                        it.copy(check = TvCheck.Ready(result.tv, result.duid, result.installed))
                    }
                    refreshAccount(result.duid)
                }
            }
        }
    }

    /** Vuelve a probar el TV seleccionado. */
    fun recheck() {
        _state.value.selectedIp?.let { select(it) }
    }

    /** Registra un TV en la lista (sin duplicar por IP), ordenada por el
     *  último octeto de la IP. */
    private fun addTv(tv: TvInfo) {
        // Same IP replaces the old entry with the newer info. The sort is numeric on the last
        // octet, so .20 comes before .100, whereas a string sort would put .100 first. A
        // non-numeric last part sorts as 0.
        _state.update { st ->
            st.copy(
                tvs = (st.tvs.filter { it.ip != tv.ip } + tv)
                    .sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 },
            )
        }
    }

    /** El almacén es autoritativo: si hay perfil guardado para este DUID, la
     *  cuenta queda lista sin pasar por Samsung. */
    private suspend fun refreshAccount(duid: String) {
        // The store is read off the main thread. A stored profile covering this DUID skips the
        // Samsung login.
        val profile = withContext(Dispatchers.IO) { store.findCovering(duid) }
        _state.update {
            it.copy(
                account = if (profile != null) AccountState.Ready(profile.email)
                else AccountState.NeedsLogin,
            )
        }
        log("Certificado guardado reutilizado para este televisor".takeIf { profile != null }
            ?: "No hay certificado para este televisor: hace falta iniciar sesión")
    }

    /** Abre el inicio de sesión Samsung. */
    fun startLogin() {
        // showLogin doubles as a busy flag during login. scan, select, connectManual and setBeta
        // are ignored until it is cleared.
        _state.update { it.copy(showLogin = true) }
    }

    /** El usuario cerró la pantalla de inicio de sesión. */
    fun cancelLogin() {
        _state.update { it.copy(showLogin = false) }
    }

    /** Samsung (o la plataforma WebView) reportó un error del login. */
    fun onLoginError(message: String) {
        log("Inicio de sesión Samsung: $message")
        _state.update { it.copy(account = AccountState.Failed(message), showLogin = false) }
    }

    /** Token JSON obtenido del login: lo verifica y provisiona certificados
     *  para el TV seleccionado. Cada paso del provisionamiento se registra y
     *  se muestra en el estado de la cuenta. */
    fun onLoginToken(json: String) {
        // If the selected TV is no longer Ready (changed or rechecked while logging in), the token
        // is dropped and the busy flag is cleared.
        val ready = _state.value.check as? TvCheck.Ready ?: run {
            _state.update { it.copy(showLogin = false) }
            return
        }
        _state.update {
            it.copy(
                showLogin = false,
                account = AccountState.Working("Verificando sesión…"),
            )
        }
        viewModelScope.launch {
            try {
                val token = try {
                    SamsungToken.parse(json)
                } catch (e: Exception) {
                    log("Respuesta de Samsung no válida: ${e.message}")
                    // The parse failure is replaced by a user-facing message, and the original is
                    // kept as the cause.
                    throw IllegalStateException("Samsung devolvió una respuesta inesperada. Inténtalo de nuevo.", e)
                }
                log("Sesión Samsung iniciada")
                val profile = withContext(Dispatchers.IO) {
                    // The DUID is the one captured when the token arrived, even if the selection
                    // changes while provisioning runs.
                    provisioner.ensure(token, ready.duid) { stage ->
                        log(stage)
                        _state.update { it.copy(account = AccountState.Working(stage)) }
                    }
                }
                log("Certificados listos para este televisor")
                _state.update { it.copy(account = AccountState.Ready(profile.email)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Certificados: ${e.javaClass.simpleName}: ${e.message}")
                _state.update {
                    it.copy(account = AccountState.Failed(e.userMessage(local?.ip)))
                }
            }
        }
    }

    fun setBeta(on: Boolean) {
        if (_state.value.installing || _state.value.showLogin) return
        // The channel change is persisted and ignored while busy.
        prefs.edit().putBoolean(KEY_BETA, on).apply()
        _state.update { it.copy(beta = on) }
        log(
            if (on) "Canal beta activado: se instalará la versión de prueba más reciente"
            else "Canal estable: se instalará la última versión",
        )
    }

    /** Descarga, firma e instala en el TV seleccionado. Usa el resultado del
     *  test de preparación sin volver a verificarlo. */
    fun install(replaceOtherAuthor: Boolean = false) {
        // Beta channel and readiness come from this snapshot. Later changes do not affect a
        // running install.
        val current = _state.value
        val net = local ?: return
        val ready = current.check as? TvCheck.Ready ?: return
        if (!current.canInstall) return

        fun progress(message: String, fraction: Float?) {
            _state.update { it.copy(install = InstallState.Running(message, fraction)) }
        }

        // Set before launching, so the UI shows Running without waiting for the coroutine to
        // start.
        progress("Buscando la última versión…", 0f)
        viewModelScope.launch {
            val workDir = context.cacheDir
            val signed = File(workDir, "TizenXuperTV-signed.wgt")
            try {
                val version = withContext(Dispatchers.IO) {
                    val profile = store.findCovering(ready.duid)
                        ?: error("Falta el certificado para este televisor.")
                    // Download fills 5%–40% of the bar. Half done gives 0.05 + 0.5 × 0.35 = 0.225.
                    // If the total is unknown (≤ 0), it stays at 0.05.
                    val pkg = PackageDownloader.download(workDir, current.beta) { done, total ->
                        val fraction = if (total > 0) done.toFloat() / total else 0f
                        progress("Descargando TizenXuper TV…", 0.05f + fraction * 0.35f)
                    }
                    log("Descargado ${pkg.version} (${pkg.file.length() / 1024} KB), app ${pkg.appId}")
                    progress("Firmando para tu televisor…", 0.42f)
                    WgtSigner.sign(pkg.file, signed, profile)
                    log("Paquete firmado con el certificado de ${profile.email}")
                    // The unsigned download is no longer needed once the signed copy exists.
                    pkg.file.delete()
                    // Perfil de dispositivo del certificado usado para firmar.
                    val profileXml = store.deviceProfileXml(profile)
                    TvInstaller.install(
                        net = net,
                        tvIp = ready.tv.ip,
                        wgt = signed,
                        appId = pkg.appId,
                        pkgId = pkg.packageId,
                        allowAuthorReplace = replaceOtherAuthor,
                        profileXml = profileXml,
                        onProgress = { stage, frac ->
                            when (stage) {
                                TvInstaller.Stage.CONNECTING ->
                                    progress("Conectando con el televisor…", 0.5f)
                                // Upload fills 50%–85%. A missing fraction holds it at 50%.
                                TvInstaller.Stage.UPLOADING ->
                                    progress(
                                        "Enviando al televisor…",
                                        0.5f + (frac ?: 0f) * 0.35f,
                                    )
                                TvInstaller.Stage.INSTALLING ->
                                    progress("Instalando en el televisor…", 0.9f)
                                TvInstaller.Stage.OPENING ->
                                    progress("Abriendo TizenXuper TV…", 0.97f)
                            }
                        },
                        onLog = { log(it) },
                    )
                    pkg.version
                }
                log("Instalación completada ($version)")
                _state.update { it.copy(install = InstallState.Done(version)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: CertificateNotYetValidException) {
                // validFrom is shown as a short time in the device's locale.
                val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(e.validFrom)
                fail(
                    "El certificado que emitió Samsung aún no es válido " +
                        "(lo será a las $time). Espera unos minutos e inténtalo de nuevo.",
                )
            } catch (e: AuthorMismatchException) {
                // La app ya está instalada con otro certificado de autor: se
                // pide confirmación para reemplazarla.
                val code = e.output.lineSequence().lastOrNull { "118" in it }
                log("Instalada con otro certificado de autor: ${code.orEmpty()}")
                // The UI waits for confirmation. Calling install(replaceOtherAuthor = true)
                // retries with allowAuthorReplace set.
                _state.update { it.copy(install = InstallState.NeedsReplace) }
            } catch (e: TvInstallException) {
                // El detalle completo va al registro y la causa conocida a la
                // pantalla.
                log("Instalador del televisor: ${e.output}")
                fail(describeInstallFailure(e.output))
            } catch (e: SdbException) {
                // La conexión SDB falló durante la instalación: el TV queda
                // bloqueado con el problema detectado hasta volver a probarlo.
                log("SDB: ${e.failure} - ${e.message}")
                // The TV becomes Blocked and the account Locked. Because install requires
                // TvCheck.Ready, it is refused until select or recheck passes again.
                val problem = TvReadiness.problemFor(e, ready.tv, net.ip)
                _state.update {
                    it.copy(
                        check = TvCheck.Blocked(ready.tv, problem),
                        account = AccountState.Locked,
                    )
                }
                fail(e.userMessage(net.ip))
            } catch (e: Exception) {
                log("Error: ${e.javaClass.simpleName}: ${e.message}")
                fail(e.userMessage(net.ip))
            } finally {
                // Runs on every outcome, including cancellation, so no signed package is left in
                // the cache.
                signed.delete()
            }
        }
    }

    private fun fail(message: String) {
        _state.update { it.copy(install = InstallState.Failed(message)) }
    }

    /** Traduce los códigos de error del instalador del TV a un mensaje para
     *  el usuario. */
    private fun describeInstallFailure(output: String): String {
        // Order matters. The specific 118 codes must be tested before the catch-all "certificate"
        // text. "[116" matches any subcode that starts with 116.
        if ("[116" in output) {
            return "El televisor no tiene espacio libre. Elimina algunas apps y vuelve a intentarlo."
        }
        if ("[118, -22]" in output || "118022" in output) {
            return "El televisor bloqueó el identificador de la app. Elimina TizenXuper TV del televisor (Apps, mantén pulsado, Eliminar) e inténtalo de nuevo."
        }
        if ("[118, -12]" in output || "118012" in output || output.contains("certificate", ignoreCase = true)) {
            return "El televisor rechazó el certificado. Revisa que la fecha y la hora del televisor sean correctas. Si la app ya estaba instalada con otro certificado, elimínala del televisor e inténtalo de nuevo."
        }
        if ("[118, -4]" in output) {
            return "El televisor rechazó el paquete. Puede que la app necesite una versión de Tizen más reciente o permisos que el certificado no incluye."
        }
        // Unknown failures show only the error line, capped at 200 characters. The full output is
        // already in the log.
        return "El televisor no pudo instalar la app. Detalle: " +
            InstallOutput.errorLine(output).take(200)
    }

    private companion object {
        const val KEY_BETA = "beta_channel"

        /** IP del último TV seleccionado. */
        const val KEY_LAST_TV = "last_tv_ip"

        val IPV4 = Regex(
            """^((25[0-5]|2[0-4]\d|1?\d?\d)\.){3}(25[0-5]|2[0-4]\d|1?\d?\d)$""",
        )
    }
}
