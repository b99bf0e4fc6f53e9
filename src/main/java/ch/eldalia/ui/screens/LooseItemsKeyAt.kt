/*
 * Turns a per-part key function into one taking an index into items, which must be in range.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity

internal class LooseItemsKeyAt(
    private val key: (LoosePartEntity) -> Any,
    private val items: List<LoosePartEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
