/*
 * Turns off the torch on every camera that reports a flash, run by WorkManager as the delayed
 * "TorchOffWork" job that ShakeReceiver schedules when auto-off is enabled.
 */
package cz.syvarex.shake.flashlight

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class TorchOffWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val cameraManager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIds = cameraManager.cameraIdList
        // Starts as success and becomes retry if any setTorchMode call throws; a device with no
        // flash cameras simply returns success.
        var result = Result.success()
        cameraIds.forEach { cameraId ->
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
            if (hasFlash == true) {  // Using == true because hasFlash may be null
                try {
                    cameraManager.setTorchMode(cameraId, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The other cameras are still turned off, and the job is retried later.
                    result = Result.retry()
                }
            }
        }
        return result
    }
}
