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

// Valeur par défaut : null pour chaque élément.
private object NullItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every element, whatever it is, so no element gets its own value.
     */
    override fun invoke(it: Any?): Any? = null
}
