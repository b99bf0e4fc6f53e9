/*
 * Builds a deduplicated, name-sorted minifigure gallery from owned sets, owned series variants and
 * loose figures, and lists owned sets whose figure lists are still absent. In build, every source
 * goes through the local add helper into one insertion-ordered map keyed by keyOf. Each source
 * appends a FigOrigin to the merged entry, so one figure can show several origins. The first
 * source to create an entry fixes its name. missingLists uses the same library data and filters it
 * through the caller's has predicate.
 */
package ch.eldalia.data.repo

import ch.eldalia.data.db.CopyEntity
import ch.eldalia.data.db.LooseFigEntity
import ch.eldalia.data.db.SeriesVariantEntity
import ch.eldalia.data.model.ItemKind

object FigGallery {

    /**
     * Picks the key in fixed precedence: blId, then rbNum, then the trimmed name, all lowercased.
     * Blank ids fall through, so keyOf(" ", "SW0001", "Luke ") gives "rb:sw0001".
     */
    fun keyOf(blId: String?, rbNum: String?, name: String): String {
        val b = blId?.lowercase()
        if (!b.isNullOrBlank()) return "bl:$b"
        val r = rbNum?.lowercase()
        if (!r.isNullOrBlank()) return "rb:$r"
        return "name:${name.trim().lowercase()}"
    }

    fun build(
        lib: Library,
        figsOf: (String) -> List<SetFig>?,
        loose: List<LooseFigEntity>,
        variants: Map<String, SeriesVariantEntity> = lib.variants.associateBy { it.variantNum },
    ): List<GalleryFig> {
        data class Acc(
            var name: String,
            var img: String?,
            var bl: String?,
            val origins: MutableList<FigOrigin> = mutableListOf(),
            val themes: MutableSet<String> = mutableSetOf(),
        )

        fun add(
            acc: LinkedHashMap<String, Acc>,
            key: String,
            name: String,
            img: String?,
            bl: String?,
            origin: FigOrigin,
            theme: String?,
        ) {
            /**
             * A later source with the same key never overwrites the name. It only fills an image
             * or blId that is still null.
             */
            val a = acc.getOrPut(key) { Acc(name, img, bl) }
            if (a.img == null) a.img = img
            if (a.bl == null) a.bl = bl
            a.origins += origin
            theme?.let { a.themes += it }
        }

        val acc = LinkedHashMap<String, Acc>()

        lib.owned.groupBy { it.setNum }.forEach { (setNum, owned) ->
            val view = lib.sets[setNum]
            val full = "${view?.shortNum ?: setNum.removeSuffix("-1")}${view?.name?.let { " $it" } ?: ""}"
            when (view?.kind) {
                // Minifig and collectible items yield one entry per owned variant
                ItemKind.MINIFIG, ItemKind.COLLECTIBLE -> {
                    owned.groupBy { it.variant }.forEach { (variantNum, buckets) ->
                        val v = variants[variantNum]?.takeIf { !it.deleted }
                        val name = v?.name?.takeIf { it.isNotBlank() }
                            ?: listOfNotNull(view?.name ?: setNum, variantNum.takeIf { it.isNotBlank() })
                                .joinToString(" – ")
                        // The key is built from set and variant, so each owned variant stays
                        // separate. For example, "71045-1" with variant "3" gives
                        // "name:71045-1#3".
                        add(acc, keyOf(null, null, "$setNum#$variantNum"), name,
                            v?.imgUrl ?: view?.image,
                            null,
                            FigOrigin.Series(setNum = setNum, label = full, count = buckets.size),
                            view?.theme)
                    }
                }
                else -> {
                    // The origin count multiplies figures per set by owned copies: 2 figures in a
                    // set with 3 owned copies gives 6.
                    val qty = owned.size
                    (figsOf(setNum) ?: emptyList()).forEach { fig ->
                        add(acc, keyOf(fig.blId, fig.rbNum, fig.name), fig.name, fig.imgUrl,
                            fig.blId,
                            FigOrigin.FromSet(setNum = setNum, label = full, count = fig.quantity * qty),
                            view?.theme)
                    }
                }
            }
        }

        // Loose figures use figId as the first key part, so they merge with set figures that share
        // that blId. A blank figId falls back to the name key.
        loose.filter { !it.deleted }.forEach { f ->
            add(acc, keyOf(f.figId, null, f.name), f.name, f.imgUrl,
                f.figId.takeIf { it.isNotBlank() },
                FigOrigin.Loose(fig = f, count = f.quantity),
                null)
        }

        return acc.map { (key, a) ->
            GalleryFig(key, a.name, a.img, a.bl, a.origins, a.themes)
        }.sortedBy { it.name.lowercase() }
    }

    fun missingLists(lib: Library, has: (String) -> Boolean): List<String> =
        lib.owned.map { it.setNum }.distinct()
            .filter {
                val k = lib.sets[it]?.kind
                k != ItemKind.MINIFIG && k != ItemKind.COLLECTIBLE && k != ItemKind.MOC
            }
            .filter { (lib.sets[it]?.minifigs ?: 1) > 0 }
            .filter { !has(it) }
}
