package ch.eldalia.data.repo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import ch.eldalia.BuildInfo
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.Http
import ch.eldalia.util.TechLog
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Client de l'Atelier (serveur des bêtas et des retours), à l'adresse du réglage
 * [Settings.atelierUrl] : le ping (`ping`) envoie le manifeste et lit la réponse (groupe, bêta, messages,
 * nouveautés) ; [send] envoie un retour (`feedback`). Les choix de l'appareil (détails, e-mail, code bêta,
 * messages vus) restent dans ses préférences. Sans adresse, rien ne part.
 */
class Atelier(
    private val context: Context,
    private val http: Http,
    private val settings: SettingsStore,
    private val dao: BrikoDao,
) {
    private val prefs = context.getSharedPreferences("atelier", Context.MODE_PRIVATE)
    private val headers = mapOf("Accept" to "application/json")

    private val _answer = MutableStateFlow<AtelierApi.Answer?>(null)
    /** Dernière réponse de l'Atelier ; null avant le premier ping réussi. */
    val answer: StateFlow<AtelierApi.Answer?> = _answer

    @Volatile private var owned = 0
    @Volatile private var wished = 0

    /** Identifiant anonyme de l'appareil (16 chiffres hexadécimaux), tiré une fois. */
    private val id: String
        get() = prefs.getString("id", null) ?: ByteArray(8).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }.also { prefs.edit().putString("id", it).apply() }

    /** Envoyer le détail de l'appareil avec le manifeste. */
    var details: Boolean
        get() = prefs.getBoolean("details", false)
        set(v) = prefs.edit().putBoolean("details", v).apply()

    var lastEmail: String
        get() = prefs.getString("email", "") ?: ""
        set(v) = prefs.edit().putString("email", v.trim()).apply()

    /** Code bêta saisi ; un nouveau code compte comme « juste saisi » jusqu'au ping suivant. */
    var betaCode: String
        get() = prefs.getString("beta_code", "") ?: ""
        set(v) = prefs.edit().putString("beta_code", AtelierApi.cleanCode(v)).putBoolean("code_new", true).apply()

    /** Bêta active sur cet appareil (voir [AtelierApi.betaOn]). */
    val betaAuto: Boolean get() = prefs.getBoolean("beta_on", false)

    /** Groupe de la dernière réponse, et s'il a été rejoint via une page. */
    val group: String get() = prefs.getString("group", "") ?: ""
    val groupByAuthor: Boolean get() = prefs.getBoolean("by_author", false)

    fun seen(): List<String> = (prefs.getString("seen", "") ?: "").split(',').filter { it.isNotBlank() }

    fun markSeen(id: String) {
        prefs.edit().putString("seen", AtelierApi.addSeen(seen(), id).joinToString(",")).apply()
    }

    /** Nombre d'exemplaires possédés et en wishlist, pour le relevé. */
    fun noteCounts(owned: Int, wished: Int) {
        this.owned = owned
        this.wished = wished
    }

    private suspend fun info(): AtelierApi.Info {
        val s = settings.current()
        val installed = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        return AtelierApi.Info(
            model = Build.MODEL ?: "",
            android = Build.VERSION.RELEASE ?: "",
            lang = Locale.getDefault().language,
            level = TechLog.level(context).toString(),
            installed = Instant.ofEpochMilli(installed).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
            backup = AtelierApi.backupKind(s.hasDeviceSync, s.storageService),
            sets = owned,
            wishes = wished,
            devices = dao.allJournal().map { it.device }.distinct().size.coerceAtLeast(1),
        )
    }

    /** Envoie le manifeste ; garde la réponse (groupe, état de la bêta). null sans adresse ou en cas d'échec. */
    suspend fun ping(): AtelierApi.Answer? = withContext(Dispatchers.IO) {
        val url = settings.current().atelierUrl
        if (url.isBlank()) return@withContext null
        val body = AtelierApi.payload(id, BuildInfo.LOT, betaCode, details, if (details) info() else null, seen())
        val a = runCatching { AtelierApi.parse(http.postJson(url.trimEnd('/') + "/ping", body.toString(), headers)) }.getOrNull()
            ?: return@withContext null
        val on = AtelierApi.betaOn(betaAuto, a.group.isNotBlank(), prefs.getBoolean("code_new", false),
            prefs.getBoolean("migrated", false))
        prefs.edit().putString("group", a.group).putBoolean("by_author", a.byAuthor).putBoolean("beta_on", on)
            .putBoolean("code_new", false).putBoolean("migrated", true).apply()
        _answer.value = a
        a
    }

    /** Envoie un retour (texte, e-mail, log, capture) ; vrai si l'Atelier l'a reçu. */
    suspend fun send(kind: String, text: String, email: String, log: String?, shot: ByteArray?): Boolean =
        withContext(Dispatchers.IO) {
            val url = settings.current().atelierUrl
            if (url.isBlank()) return@withContext false
            val body = AtelierApi.feedback(id, BuildInfo.LOT, kind, text, email, info(), betaCode, log,
                shot?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            runCatching { http.postJson(url.trimEnd('/') + "/feedback", body.toString(), headers) }.isSuccess
        }

    companion object {
        /** Image choisie, réduite (côté long ≤ 1600 px) et recompressée en JPEG ; null si illisible. */
        fun shrinkJpeg(ctx: Context, uri: Uri): ByteArray? = runCatching {
            val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val scale = minOf(1f, 1600f / maxOf(src.width, src.height))
            val bmp = if (scale >= 1f) src else Bitmap.createScaledBitmap(src,
                (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        }.getOrNull()
    }
}
