/*
 * Gyroscope and magnetic events only update the turning state held in fields; only accelerometer
 * events can report a shake. Such a reading must pass, in order, the timeout since the last
 * reported shake, the g-force threshold and, with specific on, the turning check. Failing any gate
 * drops the reading without changing any state.
 */
package listeners

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Reports shakes from accelerometer, gyroscope and magnetic field events (any of them may be
 * missing). A jolt is an accelerometer reading whose g-force passes a threshold that falls as
 * sensitivity (1 and up) rises. With specific on, a jolt counts only while the phone also turns.
 * After a shake, readings for the next timeout milliseconds are ignored, timed by the events' own
 * timestamps. onShake gets the number of shakes reported so far.
 */
class ShakeDetector(
    private val onShake: (Int) -> Unit,
    private val timeout: Long,
    sensitivity: Int,
    private val specific: Boolean
) : SensorEventListener {

    companion object {
        /** The g-force threshold is 1 + G_FORCE_SPAN / sensitivity: 2.6 g at the default 5. */
        const val G_FORCE_SPAN = 8f
        /** Gyroscope rate, in rad/s, that counts as turning. */
        const val GYROSCOPE_THRESHOLD = 2f
        /** Turn of the magnetic field between its last two readings, in degrees, that counts as turning. */
        const val MAGNETIC_ANGLE_THRESHOLD = 15.0
    }

    /**
     * Sensitivity 4 gives 1 + 8/4 = 3 g and 9 gives about 1.89 g; at 0 the float division yields
     * infinity, so no reading passes.
     */
    private val gForceThreshold = 1f + G_FORCE_SPAN / sensitivity
    private var shakeCount = 0
    private var lastShakeNanos: Long? = null
    private var gyroscopeRate = 0f
    private var magneticField: FloatArray? = null
    private var magneticTurn = 0.0

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> gyroscopeRate = length(values)
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticField?.let { magneticTurn = angle(it, values) }
                magneticField = values.copyOf()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val last = lastShakeNanos
                // Dropped readings leave lastShakeNanos alone, so the window always runs from the
                // last reported shake.
                if (last != null && event.timestamp - last < timeout * 1_000_000) return
                if (length(values) / SensorManager.GRAVITY_EARTH < gForceThreshold) return
                // Either signal is enough: (30, 0, 0) then (30, 1, 0) turns about 1.9 degrees and
                // fails, while (30, 1, 0) then (0, 30, 0) turns about 88 degrees and passes.
                if (specific && gyroscopeRate < GYROSCOPE_THRESHOLD && magneticTurn < MAGNETIC_ANGLE_THRESHOLD) return
                lastShakeNanos = event.timestamp
                onShake(++shakeCount)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun length(v: FloatArray) = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])

    private fun angle(a: FloatArray, b: FloatArray): Double {
        val cos = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (length(a) * length(b))
        // Rounding can push the cosine just past plus or minus 1, where acos would give NaN; the
        // clamp keeps it in range.
        return Math.toDegrees(acos(cos.coerceIn(-1f, 1f).toDouble()))
    }
}
