/*
 * Unregisters the season sensor listener when the Compose effect is disposed; with a null manager,
 * disposal does nothing.
 */
package ch.eldalia.ui.season

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class SensorListenerDisposable(
    private val sm: SensorManager?,
    private val listener: SeasonAccelListener,
) : DisposableEffectResult {
    override fun dispose() {
        sm?.unregisterListener(listener)
    }
}
