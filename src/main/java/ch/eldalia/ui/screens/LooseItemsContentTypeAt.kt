/*
 * Turns a per-part content-type function into one taking an index, looking the part up in items.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity

internal class LooseItemsContentTypeAt(
    private val contentType: (LoosePartEntity) -> Any?,
    private val items: List<LoosePartEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
