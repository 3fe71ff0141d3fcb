/*
 * Vibrates once for 100 milliseconds at the device's default strength; whether to vibrate at all
 * is left to the caller.
 */
package vibration

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * One short vibration, for each toggle of the torch.
 */
object VibrationHelper {

    private const val DURATION_MS = 100L

    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
