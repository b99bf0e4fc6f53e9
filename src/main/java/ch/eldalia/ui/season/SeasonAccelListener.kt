/*
 * Passes the first three values of each sensor event to the shared SeasonFx as x, y and z;
 * accuracy changes do nothing.
 */
package ch.eldalia.ui.season

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class SeasonAccelListener(private val fx: SeasonFx) : SensorEventListener {
    override fun onSensorChanged(ev: SensorEvent) {
        val (x, y, z) = Triple(ev.values[0], ev.values[1], ev.values[2])
        fx.onAccel(x, y, z)
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
