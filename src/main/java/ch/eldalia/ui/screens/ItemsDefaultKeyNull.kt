/*
 * Key function that ignores its argument and returns null for every item.
 */
package ch.eldalia.ui.screens

internal object ItemsDefaultKeyNull : (Any) -> Any? {
	override fun invoke(it: Any): Any? = null
}
