package ch.eldalia.ui.screens

internal class ItemsDefaultKey(
	private val key: (Any) -> Any,
	private val list: List<Any>
) : (Int) -> Any {
	/**
	 * Maps a position to the key of that element; out-of-range indexes throw.
	 */
	override operator fun invoke(index: Int) = key(list[index])
}
