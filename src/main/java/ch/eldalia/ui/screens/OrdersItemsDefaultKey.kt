package ch.eldalia.ui.screens

/** Type de contenu par défaut : null pour chaque élément. */
internal object OrdersItemsDefaultKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item is set apart from another.
     */
    override fun invoke(item: Any?): Any? = null
}
