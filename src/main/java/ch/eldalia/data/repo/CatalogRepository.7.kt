package ch.eldalia.data.repo

import ch.eldalia.data.db.BrikoDao
import ch.eldalia.data.net.BricksetApi
import ch.eldalia.data.net.RebrickableApi

class CatalogRepository(
    private val dao: BrikoDao,
    private val settings: SettingsStore,
    private val rebrickable: RebrickableApi,
    private val brickset: BricksetApi
) {
    /** Additional image URLs of a set from Brickset; empty when the set, its Brickset id or Brickset access is missing. */
    suspend fun additionalImages(setNum: String): List<String> {
        val cfg = settings.current()
        val entity = dao.getSet(setNum) ?: return emptyList()
        val bsId = entity.bricksetId ?: return emptyList()
        if (!cfg.hasBrickset) return emptyList()
        // Any Brickset failure yields an empty list, and images without a URL are dropped.
        return runCatching { brickset.additionalImages(bsId) }
            .getOrDefault(emptyList())
            .mapNotNull { it.imageURL }
    }

    // ----- Rebrickable -----

    private val themeCache = hashMapOf<Int, String>()

    // Prefers the parent theme's name; falls back to the theme's own name.
    private suspend fun themeName(id: Int): String? {
        themeCache[id]?.let { return it }
        // A failed lookup returns null without caching, so the next call retries.
        val t = runCatching { rebrickable.theme(id) }.getOrNull() ?: return null
        // A failed parent lookup also falls back to the theme's own name, and that fallback is
        // cached like a parent name.
        val name = t.parentId?.let { runCatching { rebrickable.theme(it).name }.getOrNull() } ?: t.name
        themeCache[id] = name
        return name
    }

    // Replaces HTML tags with spaces and collapses whitespace.
    private fun stripHtml(s: String) =
        s.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
}
