/*
 * Each emitted count starts an automatic device sync; the value itself is ignored and sync
 * failures are discarded.
 */
package ch.eldalia.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SyncCountCollector(
    private val scope: CoroutineScope,
    private val model: MainViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        kotlin.runCatching { model.c.deviceSync.sync(manual = false) }
    }
}
