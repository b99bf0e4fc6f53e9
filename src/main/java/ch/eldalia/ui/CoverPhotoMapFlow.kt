package ch.eldalia.ui

import ch.eldalia.data.db.CopyPhotoEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the cover photos to set number -> file:// URI of the photo file. */
class CoverPhotoMapFlow(
    private val upstream: Flow<List<CopyPhotoEntity>>,
    private val model: MainViewModel
) : Flow<Map<String, String>> {
    /**
     * Each collector gets its own CoverPhotoMapCollector, which rebuilds the whole map on every
     * photo list emission.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(CoverPhotoMapCollector(collector, model))
    }
}
