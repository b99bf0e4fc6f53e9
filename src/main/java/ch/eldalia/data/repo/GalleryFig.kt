/*
 * Describes a gallery minifigure and derives its totals from its origins.
 */
package ch.eldalia.data.repo

/** Une minifigurine de la galerie et ses occurrences. */
data class GalleryFig(
    val key: String,
    val name: String,
    val imgUrl: String?,
    val blId: String?,
    val origins: List<FigOrigin>,
    val themes: Set<String>,
) {
    /**
     * Sums count over all origins, so an empty list gives 0.
     */
    val total get() = origins.sumOf { it.count }
    /**
     * True if at least one origin is FigOrigin.Loose.
     */
    val loose get() = origins.any { it is FigOrigin.Loose }
    /**
     * True from two copies on, counted across all origins.
     */
    val duplicate get() = total > 1

    override fun toString(): String =
        "GalleryFig(key=$key, name=$name, imgUrl=$imgUrl" + "" + "$blId, origins=$origins, themes=$themes)"
}
