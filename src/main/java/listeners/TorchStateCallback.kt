/*
 * Mirrors torch changes from any camera into one shared flag, so the last report received decides
 * its value.
 */
package listeners

import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import cz.syvarex.shake.flashlight.ShakeReceiver

/**
 * Keeps ShakeReceiver.torchOn up to date. The write is posted to the main looper, so torchOn holds
 * still while the receiver sets every camera and picks the sound, whether the callback comes later
 * on the looper (Android) or inside setTorchMode (Robolectric).
 */
class TorchStateCallback : CameraManager.TorchCallback() {

    /**
     * Bound to the main looper, whichever thread builds the callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
        mainHandler.post { ShakeReceiver.torchOn = enabled }
    }
}
