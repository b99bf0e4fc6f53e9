/*
 * Implements FlowCollector so that any Int flow can drive feedback; the shared MutableState is
 * read again on every emission.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

/** Ticks on each emitted value while [spinning] is true. */
internal class RouletteHapticCollector(
    private val haptic: HapticFeedback,
    private val spinning: MutableState<Boolean>,
) : FlowCollector<Int> {
    /**
     * The emitted value is never read, so only how many emissions arrive matters.
     */
    override suspend fun emit(value: Int) {
        // Setting spinning to false elsewhere silences ticks without cancelling collection.
        if (spinning.value) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}
