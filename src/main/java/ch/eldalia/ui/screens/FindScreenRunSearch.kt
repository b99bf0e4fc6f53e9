/*
 * Searches the catalog for the query, and any failure yields an empty list, just like no hits.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.repo.SearchHit
import ch.eldalia.ui.MainViewModel

internal class FindScreenRunSearch(
    private val vm: MainViewModel,
    private val q: String,
) {
    operator suspend fun invoke(): List<SearchHit> = runCatching { vm.c.catalog.search(q) }.getOrElse { emptyList() }
}
