/*
 * Turns a list index into the key of the element there.
 */
package ch.eldalia.ui.screens

private class ItemsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
