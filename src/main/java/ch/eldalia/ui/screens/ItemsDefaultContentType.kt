/*
 * Maps an index to contentType of the list element there; out-of-range indexes throw.
 */
package ch.eldalia.ui.screens

internal class ItemsDefaultContentType(
	private val contentType: (Any?) -> Any?,
	private val list: List<Any?>
) : (Int) -> Any? {

	override operator fun invoke(index: Int) = contentType(list[index])
}
