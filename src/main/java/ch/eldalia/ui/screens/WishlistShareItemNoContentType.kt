/*
 * Content-type function that returns null for every item.
 */
package ch.eldalia.ui.screens

object WishlistShareItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
