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

    override fun onSensorChanged(e: SensorEvent) {
        holder[0] = e.values.clone()
        latch.countDown()
        sm.unregisterListener(this)
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
