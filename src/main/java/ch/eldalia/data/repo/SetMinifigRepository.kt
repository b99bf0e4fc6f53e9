package ch.eldalia.data.repo

import android.content.Context
import android.text.Html
import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.Http
import ch.eldalia.data.net.RebrickableApi
import ch.eldalia.data.net.json
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Figurines d'un set LEGO, mises en cache par set.
 *
 * Provenance :
 *  1. **Brickset** — la page des figs du set.
 *  2. repli **Rebrickable** si Brickset ne rend rien (inventaire local, sinon l'API).
 *
 * On mémorise la provenance dans le cache.
 */
class SetMinifigRepository(
    context: Context,
    private val http: Http,
    private val dao: BrikoDao,
    private val rebrickable: RebrickableApi,
    private val settings: SettingsStore,
) {
    private val dir = File(context.filesDir, "minifigs").apply { mkdirs() }

    /** Fichier de cache d'un set. */
    internal fun file(setNum: String) =
        File(dir, "${setNum.replace(Regex("[^A-Za-z0-9._-]"), "_")}.json")

    /** Cache seul, quel que soit son âge : pour réafficher vite une liste déjà connue. */
    fun cached(setNum: String): List<SetFig>? =
        runCatching { json.decodeFromString<FigCache>(file(setNum).readText()).figs }.getOrNull()

    suspend fun load(setNum: String, force: Boolean = false): List<SetFig> = withContext(Dispatchers.IO) {
        // A missing or malformed cache file counts as no cache.
        val c = runCatching { json.decodeFromString<FigCache>(file(setNum).readText()) }.getOrNull()
        // With no readable cache, the time is 0, so the age is huge and the network is always
        // tried.
        val ageMs = System.currentTimeMillis() - (c?.time ?: 0L)

        // Cache frais (30 j, 7 j s'il est vide) : on le rend, sauf si l'on force.
        if (!force && c != null && ageMs <
            if (c.figs.isNotEmpty()) 30 * DAY else 7 * DAY) return@withContext c.figs

        // Any Brickset failure, whether network or parsing, counts as empty and falls through to
        // Rebrickable.
        val live = runCatching { brickset(setNum) }.getOrDefault(emptyList())
        val (figs, source) = when {
            live.isNotEmpty() -> live to "brickset"
            else -> rebrickableFigs(setNum) to "rebrickable"
        }

        // Réseau KO ou set inconnu : le cache vaut mieux qu'un écran vide.
        if (figs.isEmpty() && c != null && c.figs.isNotEmpty()) return@withContext c.figs

        // An empty result is still cached when there was no non-empty cache. The 7-day limit then
        // retries it sooner.
        file(setNum).writeText(json.encodeToString(FigCache(System.currentTimeMillis(), source, figs)))
        figs
    }

    /**
     * Lecture de la page Brickset des figs d'un set.
     *
     * Chaque fig a son titre ; sa quantité est le dernier « N x » qui le précède depuis le
     * titre précédent (1 par défaut). L'image est l'URL BrickLink bâtie sur l'identifiant.
     */
    internal suspend fun brickset(setNum: String): List<SetFig> {
        val html = http.get(
            "https://brickset.com/minifigs/in-$setNum",
            mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 14) Eldalia", "Accept-Language" to "en"),
            false,
        )
        // Titre d'une fig : identifiant et nom.
        val heading = Regex("""<h1>\s*<a href=['"]/minifigs/([A-Za-z0-9-]+)/[^'"]*['"]>(.*?)</a>\s*</h1>""", RegexOption.DOT_MATCHES_ALL)
        val qtyRe = Regex(""">\s*(\d+)\s*x\s*<""")
        val matches = heading.findAll(html).toList()
        val seen = HashSet<String>()
        val out = ArrayList<SetFig>()
        for ((i, m) in matches.withIndex()) {
            val id = m.groupValues[1].lowercase()
            // A skipped duplicate still bounds the next fig's quantity window, because the window
            // uses matches[i - 1].
            if (!seen.add(id)) continue // fig déjà vue : ignorée
            // The quantity search starts at the end of the previous title, so a "N x" belonging to
            // an earlier fig is never reused. Taking the last match keeps the one nearest this
            // title.
            val from = if (i == 0) 0 else matches[i - 1].range.last
            val qty = qtyRe.findAll(html.substring(from, m.range.first)).lastOrNull()
                ?.groupValues?.get(1)?.toIntOrNull() ?: 1
            out.add(
                SetFig(
                    Html.fromHtml(m.groupValues[2].replace(TAGS, ""), Html.FROM_HTML_MODE_LEGACY).toString().trim(),
                    qty,
                    "https://img.bricklink.com/ItemImage/MN/0/$id.png",
                    id,
                ),
            )
        }
        return out
    }

    /** Repli : inventaire local du set, sinon l'API Rebrickable si elle est configurée. */
    internal suspend fun rebrickableFigs(setNum: String): List<SetFig> {
        val owned = dao.minifigsOf(setNum)
        if (owned.isNotEmpty())
            return owned.map { SetFig(it.name, it.quantity, it.imgUrl, rbNum = it.figNum) }
        // Without a configured Rebrickable API, an empty list is returned without a network call.
        if (!settings.current().hasRebrickable) return emptyList()
        return runCatching { rebrickable.minifigs(setNum) }.getOrDefault(emptyList())
            .map { SetFig(it.name, it.quantity, it.imgUrl, rbNum = it.figNum) }
    }

    private companion object {
        /**
         * 86,400,000 ms, so 30 * DAY is 2,592,000,000 ms.
         */
        const val DAY = 24 * 60 * 60 * 1000L
        val TAGS = Regex("<[^>]+>")
    }
}
