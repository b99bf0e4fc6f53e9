package ch.eldalia.ui.screens

/** Maps a lazy list index to the key of the item at that position. */
class WishlistShareItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
