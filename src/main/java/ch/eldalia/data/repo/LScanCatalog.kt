package ch.eldalia.data.repo

import android.content.Context
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.net.Http
import ch.eldalia.data.net.json
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.ListSerializer

/** Miroir local du catalogue lego-scanner : cache local, lecture hors-ligne. */
class LScanCatalog(private val context: Context, private val http: Http) {

    private val dir: File get() = File(context.filesDir, "lscan").apply { mkdirs() }
    private val prefs get() = context.getSharedPreferences("lscan", Context.MODE_PRIVATE)

    /** Rafraîchit le mirroir depuis l'upstream si périmé (≤1×/semaine par défaut). */
    suspend fun refresh(force: Boolean = false) {
        if (!force && System.currentTimeMillis() - prefs.getLong("checked", 0L) < MAX_AGE && dir.listFiles()?.isNotEmpty() == true) return
        val manifest = json.decodeFromString(LsManifest.serializer(),
            http.get("$BASE/api/manifest.json", mapOf("Accept" to "application/json")))
        var failed = false
        for ((slug, entry) in manifest.seriesManifest) {
            val base = dir.canonicalFile
            val target = File(base, "$slug.json")
            if (target.canonicalFile.parentFile != base) continue
            // ré-télécharge seulement si la série a changé côté upstream (hash manifeste)
            if (target.exists() && prefs.getString("hash_$slug", null) == entry.hash) continue
            val path = entry.endpoint.ifBlank { "/api/collections/$slug.json" }
            runCatching {
                val body = http.get("$BASE$path", mapOf("Accept" to "application/json"))
                json.decodeFromString(ListSerializer(LsFigure.serializer()), body) // valide le schéma avant d'écrire
                target.writeText(body)
                prefs.edit().putString("hash_$slug", entry.hash).apply()
            }.onFailure { if (it is CancellationException) throw it; if (it is IOException) failed = true } // un fichier illisible n'écrase pas l'ancien
        }
        // Une série non téléchargée (réseau) est retentée au prochain rafraîchissement, pas dans une semaine.
        if (!failed) prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
        cache = null
    }

    @Volatile private var cache: List<LsSeries>? = null

    fun series(): List<LsSeries> = cache ?: run {
        val loaded = dir.listFiles()?.filter { it.name.endsWith(".json") }?.mapNotNull { f ->
            runCatching {
                val figs = json.decodeFromString(ListSerializer(LsFigure.serializer()), f.readText())
                val slug = f.name.removeSuffix(".json")
                LsSeries(slug, figs.firstOrNull()?.displayName?.ifBlank { null } ?: slug, figs.firstOrNull()?.releaseYear, figs)
            }.getOrNull()
        }.orEmpty().sortedWith(compareByDescending<LsSeries> { it.year ?: 0 }.thenBy { it.displayName })
        cache = loaded
        loaded
    }

    /** Trouve la figure du catalogue correspondant à un identifiant scanné. */
    fun find(code: String): Pair<LsSeries, LsFigure>? {
        val c = code.trim()
        for (s in series()) for (f in s.figures) if (f.identifiers.any { it.code == c }) return s to f
        return null
    }

    /** Série lego-scanner liée à une série $num. */
    fun linkedSlug(seriesNum: String): String? = prefs.getString("link_$seriesNum", null)
    fun link(seriesNum: String, slug: String) = prefs.edit().putString("link_$seriesNum", slug).apply()

    /** Variante $num mémorisée pour une figure de référence (slug lego-scanner). */
    fun mappedVariant(slug: String, figSlug: String): String? = prefs.getString("map_${slug}_$figSlug", null)
    fun saveMapping(slug: String, figSlug: String, variantNum: String) =
        prefs.edit().putString("map_${slug}_$figSlug", variantNum).apply()

    fun isConfirmed(slug: String): Boolean = prefs.getBoolean("confirmed_$slug", false)
    fun confirm(slug: String) = prefs.edit().putBoolean("confirmed_$slug", true).apply()

    /** Série $num déjà liée à ce slug. */
    fun seriesForSlug(slug: String): String? =
        prefs.all.entries.firstOrNull { it.key.startsWith("link_") && it.value == slug }?.key?.removePrefix("link_")

    private fun tokens(s: String): Set<String> =
        s.lowercase().replace(Regex(""), " ").split(*charArrayOf())
            .filter { it.length > 1 && it !in setOf("", "", "", "", "", "", "") }.toSet()

    /** Score de chevauchement de jetons (insensible à l'ordre/casse). */
    private fun score(a: String, b: String): Double {
        val ta = tokens(a); val tb = tokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        if (ta == tb) return 1.0
        val inter = ta.intersect(tb).size.toDouble()
        val jaccard = inter / ta.union(tb).size
        val containment = if (ta.containsAll(tb) || tb.containsAll(ta)) 0.3 else 0.0
        return jaccard + containment
    }

    data class Match(val figure: LsFigure, val variant: SeriesVariantEntity?, val score: Double)

    /** Association suggérée figure→% par similarité de nom (1-à-1 glouton). Les
     *  figures sans correspondance pertinente donnent variant=null. */
    fun suggest(series: LsSeries, variants: List<SeriesVariantEntity>): List<Match> {
        val pairs = series.figures.flatMap { f -> variants.map { v -> Triple(f, v, score(f.name, v.name)) } }
            .filter { it.third > 0.0 }.sortedByDescending { it.third }
        val usedF = HashSet<String>(); val usedV = HashSet<String>()
        val out = HashMap<String, Pair<SeriesVariantEntity, Double>>()
        for ((f, v, s) in pairs) {
            if (f.slug in usedF || v.variantNum in usedV) continue
            usedF += f.slug; usedV += v.variantNum; out[f.slug] = v to s.coerceAtMost(1.0)
        }
        return series.figures.map { f -> Match(f, out[f.slug]?.first, out[f.slug]?.second ?: 0.0) }
    }

    /** Séries triées par proximité avec un intitulé de série. */
    fun closest(name: String): List<LsSeries> {
        val n = name.lowercase()
        val num = Regex("").findAll(n).map { it.value }.toSet()
        fun score(s: LsSeries): Int {
            val d = s.displayName.lowercase()
            val nums = Regex("").findAll(d).map { it.value }.toSet()
            val numHit = if (num.intersect(nums).isNotEmpty()) 2 else 0
            val words = d.split(*charArrayOf()).count { it.length > 2 && it in n }
            return numHit + words
        }
        return series().sortedByDescending { score(it) }
    }

    companion object {
        const val BASE = "https://minifig-catalog.example"
        private const val MAX_AGE = 7 * 24 * 3600 * 1000L // 1 semaine
    }
}
