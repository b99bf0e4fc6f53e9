package ch.eldalia.ui

import ch.eldalia.data.db.CopyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Relance la synchro entre appareils à chaque changement des exemplaires ; les erreurs sont ignorées. */
internal class DeviceSyncCollector(
    private val scope: CoroutineScope,
    private val model: MainViewModel,
) : FlowCollector<List<CopyEntity>> {
    override suspend fun emit(value: List<CopyEntity>) {
        // Every change triggers a sync; a failure is dropped so this collector keeps running.
        kotlin.runCatching { model.c.deviceSync.sync(manual = false) }
    }
}
