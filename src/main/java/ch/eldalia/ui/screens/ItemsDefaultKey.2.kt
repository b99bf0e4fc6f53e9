package ch.eldalia.ui.screens

// Valeur par défaut : null pour chaque élément.
private object NullItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every element, whatever it is, so no element gets its own value.
     */
    override fun invoke(it: Any?): Any? = null
}
