package ch.eldalia.data.status

import android.content.Context
import android.content.SharedPreferences
import ch.eldalia.R
import ch.eldalia.data.net.HttpException
import ch.eldalia.data.net.json
import ch.eldalia.data.repo.Settings
import ch.eldalia.util.TechLog
import ch.eldalia.util.TechLogText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Point unique de gestion du statut de chaque service et de chaque obligation lourde.
 * Les libellés affichés viennent des ressources strings.
 *
 * État persisté entre redémarrages : services, obligations, pause des mises à jour.
 */
class StatusCenter(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE)
    /**
     * A missing key decodes "{}", and any decode failure yields a fresh Persisted, so corrupt
     * stored state never stops construction.
     */
    private val initial = runCatching {
        json.decodeFromString(Persisted.serializer(),
            prefs.getString("state", null) ?: "{}")
    }.getOrElse { Persisted() }
        // Après un arrêt forcé, une obligation « RUNNING » ne l'est plus réellement :
        // on la réinscrit comme en pause, prête à reprendre.
        .let { p -> p.copy(jobs = p.jobs.mapValues { (_, j) ->
            if (j.state == JobState.RUNNING) j.copy(JobState.PAUSED, PauseReason.CONDITIONS) else j
        }) }

    private val _services = MutableStateFlow(initial.services)
    val services: StateFlow<Map<Service, ServiceStatus>> = _services

    private val _jobs = MutableStateFlow(initial.jobs)
    val jobs: StateFlow<Map<JobKind, JobStatus>> = _jobs

    private val _updatePaused = MutableStateFlow(initial.updatePaused)
    val updatePaused: StateFlow<Boolean> = _updatePaused

    /**
     * Arrêt coopératif demandé par l'utilisateur (bouton Arrêter).
     * Volatile : lu et écrit depuis plusieurs threads.
     */
    @Volatile
    var stopRequested: Boolean = false

    /**
     * Every call rewrites the whole state as one JSON string; apply() writes to disk
     * asynchronously.
     */
    private fun save() {
        val p = Persisted(
            services = _services.value,
            jobs = _jobs.value,
            updatePaused = _updatePaused.value,
        )
        prefs.edit().putString("state", json.encodeToString(Persisted.serializer(), p)).apply()
    }

    fun str(id: Int, vararg args: Any?): String = context.getString(id, *args)

    // --------------------------------------------------------------- Services

    /** Un appel réseau réussi prouve le fonctionnement nominal. */
    fun ok(service: Service) {
        // A success clears the explanation but keeps the time of the last error.
        _services.update { it + (service to ServiceStatus(
            health = Health.OK,
            message = "",
            lastOk = System.currentTimeMillis(),
            lastError = it[service]?.lastError ?: 0L,
        )) }
        save()
    }

    fun problem(service: Service, health: Health, message: String) {
        TechLog.warn(context, service.name.lowercase(), "$health : $message")
        // A problem keeps the time of the last success, so both timestamps survive alternating
        // results.
        _services.update { it + (service to ServiceStatus(
            health = health,
            message = message,
            lastOk = it[service]?.lastOk ?: 0L,
            lastError = System.currentTimeMillis(),
        )) }
        save()
    }

    fun error(service: Service, t: Throwable) {
        val (h, msg) = describe(t)
        problem(service, h, msg)
    }

    /** Classe une erreur réseau en panne réelle (erreur) vs signal faible (avertissement). */
    fun describe(t: Throwable): Pair<Health, String> = when {
        // Order matters: 401/403 must be tested before the generic HttpException branch. 429 and
        // 5xx are transient and only warn, so a 503 gives WARNING with the code passed to the
        // string.
        t is HttpException && (t.code == 401 || t.code == 403) ->
            Health.ERROR to str(R.string.err_refused)
        t is HttpException && t.code == 429 ->
            Health.WARNING to str(R.string.err_quota)
        t is HttpException && t.code >= 500 ->
            Health.WARNING to str(R.string.err_unavailable, t.code)
        t is HttpException ->
            Health.ERROR to str(R.string.err_http, t.code)
        // These are IOException subclasses, so they must come before the "invalid" check below.
        t is UnknownHostException || t is ConnectException || t is SocketTimeoutException ->
            Health.WARNING to str(R.string.err_network)
        // The match ignores case, so an IOException whose message contains "Invalid" counts as a
        // refusal.
        t is IOException && (t.message ?: "").contains("invalid", true) ->
            Health.ERROR to str(R.string.err_refused)
        else -> Health.ERROR to (t.message ?: t.javaClass.simpleName).take(160)
    }

    /** Cas Bricklink : adresse non autorisée chez le fournisseur. */
    fun ipMessage(): String = str(R.string.err_bricklink_ip)

    /**
     * Un échec réseau ou un code d'erreur est journalisé comme défaillance du
     * service correspondant ; une réponse correcte acquitte l'éventuelle erreur
     * antérieure. Un 404 n'est jamais une panne en soi.
     */
    fun onHttpResult(url: HttpUrl, code: Int?, error: Throwable?) {
        // Trace technique de toutes les requêtes (succès inclus) ; l'URL est
        // nettoyée des clés éventuelles.
        val shown = TechLogText.scrubUrl(
            "${url.host}${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""}")
        // A 404 is only traced, not warned, matching the status handling below.
        when {
            error != null -> TechLog.warn(context, "http",
                "$shown → ${error.javaClass.simpleName} ${(error.message ?: "").take(120)}")
            code != null && code !in 200..299 && code != 404 ->
                TechLog.warn(context, "http", "$shown → $code")
            else -> TechLog.trace(context, "http", "$shown → ${code ?: "?"}")
        }
        // The logging above has already run, so an early return skips only the status update.
        // endsWith also accepts subdomains such as api.rebrickable.com.
        val service = when {
            url.host.endsWith("rebrickable.com") ->
                if (url.encodedPath.contains("/users/")) Service.REBRICKABLE_ACCOUNT else Service.REBRICKABLE
            // Brickset paths outside /api/ leave the service status unchanged.
            url.host.endsWith("brickset.com") ->
                if (url.encodedPath.startsWith("/api/")) Service.BRICKSET else return
            url.host.endsWith("brickeconomy.com") -> Service.BRICKECONOMY
            url.host.endsWith("bricklink.com") -> Service.BRICKLINK
            url.host.contains("frankfurter") -> Service.FX
            url.host.endsWith("lego.com") -> Service.LEGOCOM
            else -> return
        }
        when {
            // With no error and no code, the status is left untouched.
            error != null -> error(service, error)
            // The error goes through describe(), so a 503 becomes WARNING while a 400 becomes
            // ERROR.
            code != null && code !in 200..299 && code != 404 ->
                error(service, HttpException(code, ""))
            code != null -> ok(service)
        }
    }

    /** Statut affiché : « non configuré » si la clé n'est pas renseignée. */
    fun effective(service: Service, settings: Settings): ServiceStatus {
        // The when is exhaustive over Service, so a new enum value will not compile until it is
        // listed here.
        val configured = when (service) {
            Service.REBRICKABLE -> settings.hasRebrickable
            Service.REBRICKABLE_ACCOUNT -> settings.hasRebrickableUser
            Service.BRICKSET -> settings.hasBrickset
            Service.BRICKECONOMY -> settings.hasBrickEconomy
            Service.BRICKLINK -> settings.hasBrickLink
            Service.FX -> true
            Service.LEGOCOM -> settings.useLegoCom
            Service.SYNC_FILE -> settings.hasDeviceSync
        }
        // Not configured overrides the stored status without erasing it.
        if (!configured) return ServiceStatus(Health.NOT_CONFIGURED)
        return _services.value[service] ?: ServiceStatus()
    }

    fun reset(service: Service) {
        _services.update { it - service }
        save()
    }

    // --------------------------------------------------- Obligations lourdes

    fun job(kind: JobKind): JobStatus = _jobs.value[kind] ?: JobStatus()

    fun updateJob(kind: JobKind, transform: (JobStatus) -> JobStatus) {
        // MutableStateFlow.update may retry under contention, so transform can run more than once.
        // The logging inside the callers' lambdas can therefore repeat.
        _jobs.update { map -> map + (kind to transform(map[kind] ?: JobStatus())) }
        save()
    }

    /** Mise à jour fréquente de l'avancement (non persistée à chaque coup). */
    fun progress(kind: JobKind, step: String, done: Int, total: Int) {
        TechLog.detail(context, kind.name.lowercase(), "$step $done/$total")
        // This is not saved. After a restart, the last saved state is loaded, and RUNNING turns
        // into PAUSED.
        _jobs.update { map ->
            val cur = map[kind] ?: JobStatus()
            map + (kind to cur.copy(state = JobState.RUNNING, pauseReason = null,
                step = step, done = done, total = total))
        }
    }

    fun start(kind: JobKind, step: String = "", total: Int = 0) = updateJob(kind) {
        TechLog.tag(context, kind.name.lowercase(), "début $step")
        it.copy(state = JobState.RUNNING, pauseReason = null, step = step,
            done = 0, total = total, lastRun = System.currentTimeMillis(), message = "")
    }

    /**
     * done and total are kept from the run, so the summary can still show them.
     */
    fun finish(kind: JobKind, message: String = "") = updateJob(kind) {
        TechLog.tag(context, kind.name.lowercase(), "terminé $message")
        val now = System.currentTimeMillis()
        // Terminé : retour à l'état neutre, le message sert de résumé.
        it.copy(state = JobState.IDLE, pauseReason = null, step = "", lastRun = now,
            lastSuccess = now, message = message)
    }

    /**
     * lastSuccess is not touched, and lastRun records the moment of failure.
     */
    fun fail(kind: JobKind, message: String) = updateJob(kind) {
        TechLog.error(context, kind.name.lowercase(), "échec : $message")
        it.copy(
            state = JobState.ERROR, pauseReason = null, step = "",
            lastRun = System.currentTimeMillis(), message = message,
        )
    }

    /**
     * step, done and total are kept so a resumed job continues from its position.
     */
    fun pause(kind: JobKind, reason: PauseReason, message: String = "") = updateJob(kind) {
        TechLog.tag(context, kind.name.lowercase(), "pause ($reason) $message")
        it.copy(state = JobState.PAUSED, pauseReason = reason, message = message)
    }

    fun stopped(kind: JobKind, message: String = "") = updateJob(kind) {
        TechLog.warn(context, kind.name.lowercase(), "arrêté $message")
        it.copy(state = JobState.STOPPED, pauseReason = null, step = "", message = message)
    }

    // ---------------------------------------------------- Mode hors ligne

    fun setUpdatePaused(paused: Boolean) {
        _updatePaused.value = paused
        save()
    }
}
