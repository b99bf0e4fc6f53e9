/*
 * Turns each list of copy photos into a map from set number to the file URI string of its cover
 * photo, then passes it downstream.
 */
package ch.eldalia.ui

import android.net.Uri

import ch.eldalia.data.db.CopyPhotoEntity

import kotlinx.coroutines.flow.FlowCollector

class CoverPhotoMapCollector(
    private val collector: FlowCollector<Map<String, String>>,
    private val model: MainViewModel
) : FlowCollector<List<CopyPhotoEntity>> {
    override suspend fun emit(value: List<CopyPhotoEntity>) {
        val covers = value.filter { it.cover }
        // When two covers share a setNum, associate keeps the last one.
        val map = covers.associate { it.setNum to Uri.fromFile(model.c.photos.file(it)).toString() }
        collector.emit(map)
    }
}
