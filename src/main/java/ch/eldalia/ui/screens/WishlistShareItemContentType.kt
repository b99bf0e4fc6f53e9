package ch.eldalia.ui.screens

/** Maps a lazy list index to the content type of the item at that position. */
class WishlistShareItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
