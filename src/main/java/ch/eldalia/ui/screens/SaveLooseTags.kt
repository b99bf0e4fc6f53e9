/*
 * Saves a new tag list for a loose part through the collection's setLooseTags.
 */
package ch.eldalia.ui.screens

import ch.eldalia.data.db.LoosePartEntity
import ch.eldalia.ui.MainViewModel

suspend fun saveLooseTags(vm: MainViewModel, p: LoosePartEntity, tags: List<String>) {
    vm.c.collection.setLooseTags(p, tags)
}
