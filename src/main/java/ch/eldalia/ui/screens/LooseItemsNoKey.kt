package ch.eldalia.ui.screens

/** Default content type for each loose-part item: none. */
internal object LooseItemsNoKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
