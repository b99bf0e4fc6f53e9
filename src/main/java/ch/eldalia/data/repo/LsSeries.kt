/*
 * Series with optional year and its list of figures.
 */
package ch.eldalia.data.repo

data class LsSeries(
    val slug: String,
    val displayName: String,
    val year: Int?,
    val figures: List<LsFigure>,
) {
    /**
     * Same constant value for every instance, whatever the slug or other fields.
     */
    val imageBase: String get() = "https://figure-images.example"
}
