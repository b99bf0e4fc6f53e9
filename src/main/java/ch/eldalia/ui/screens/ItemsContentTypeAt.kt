/*
 * Turns a list index into the content type of the element there.
 */
package ch.eldalia.ui.screens

private class ItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
