/*
 * Wraps a settings flow so that collectors see a Boolean signal instead of the settings
 * themselves.
 */
package ch.eldalia.ui

import ch.eldalia.data.repo.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps every settings emission to true. */
class MappedSettingsFlow(
    private val upstream: Flow<Settings>
) : Flow<Boolean> {
    /**
     * Every collect call subscribes to the upstream flow anew.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MappedSettingsCollector(collector))
    }
}
