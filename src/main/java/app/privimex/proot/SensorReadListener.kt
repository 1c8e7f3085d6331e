/*
 * One-shot sensor listener: the first reading is copied into holder[0], the latch is released, and
 * the listener unregisters itself from sm.
 */
package app.privimex.proot

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.util.concurrent.CountDownLatch

internal class SensorReadListener(
    private val holder: Array<FloatArray?>,
    private val latch: CountDownLatch,
    private val sm: SensorManager,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        // Cloned because the framework may reuse the event and its values array for later
        // readings.
        holder[0] = event.values.clone()
        latch.countDown()
        sm.unregisterListener(this)
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
