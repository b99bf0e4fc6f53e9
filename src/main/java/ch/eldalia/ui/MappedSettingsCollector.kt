/*
 * Emits true downstream once per settings value received, ignoring what the value holds.
 */
package ch.eldalia.ui

import ch.eldalia.data.repo.Settings

import kotlinx.coroutines.flow.FlowCollector

class MappedSettingsCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        collector.emit(true)
    }
}
