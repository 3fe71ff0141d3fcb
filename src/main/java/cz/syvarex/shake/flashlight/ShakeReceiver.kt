/*
 * Toggles the camera torch when a "shake.detector" broadcast arrives, subject to user preferences
 * read through PreferencesHelper. onReceive registers a TorchStateCallback and then checks the
 * screen and lock gates. It then sets every back or front camera that reports a flash to the
 * opposite of torchOn, and plays a sound, schedules or cancels the TorchOffWork auto-off job and
 * vibrates, each according to its switch. The shared torchOn flag decides both the torch direction
 * and which side effects run, and the callback is unregistered at the end of every matching
 * broadcast.
 */
package cz.syvarex.shake.flashlight

import listeners.TorchStateCallback
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.PowerManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import settings.PreferencesHelper
import vibration.VibrationHelper
import java.util.concurrent.TimeUnit

class ShakeReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by all receiver instances; onReceive reads it both to pick the new torch state
         * and to choose between the off and on branches below.
         */
        var torchOn = false
    }

    private lateinit var cameraManager: CameraManager

    private val torchCallback: TorchStateCallback = TorchStateCallback()

    override fun onReceive(context: Context, intent: Intent) {

        // Only implicit broadcasts with this action are handled, such as the one
        // TorchForegroundService sends; an intent aimed at an explicit component is ignored.
        if (intent.action == "shake.detector" && intent.component == null) {

            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cameraManager.registerTorchCallback(torchCallback, null)

            val preferences = PreferencesHelper.getPreferences(context)

            // Leaving this block early still unregisters the torch callback below
            run toggle@{
                // When enabled, a shake while the screen is not interactive does nothing.
                val switchDisplay = preferences.getBoolean("switchDisplay",false)
                if (switchDisplay) {
                    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!powerManager.isInteractive)
                        return@toggle
                }

                // When enabled, a shake while the keyguard is locked does nothing.
                val switchUnlocked = preferences.getBoolean("switchUnlocked",false)
                if (switchUnlocked) {
                    val keyguardManager =  context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    if (keyguardManager.isKeyguardLocked)
                        return@toggle
                }

                val editor = preferences.edit()
                // Counts each toggle that passes both gates, even one where camera access later
                // fails; a missing value starts from 0, so the first pass stores 1.
                editor.putInt("application_usage", preferences.getInt("application_usage", 0) + 1)
                editor.apply()

                try {

                    cameraManager.cameraIdList.forEach { id ->

                        val characteristics = cameraManager.getCameraCharacteristics(id)

                        val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)!!

                        // Only back- or front-facing cameras with a flash reach setTorchMode; any
                        // other lens, or a camera without flash, takes return@forEach, which skips
                        // just that id. For example, with ids "0" (back, flash) and "1" (front, no
                        // flash), only "0" is toggled.
                        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && characteristics.get(
                                CameraCharacteristics.FLASH_INFO_AVAILABLE
                            )!!
                        ) {
                        }else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT && characteristics.get(
                                CameraCharacteristics.FLASH_INFO_AVAILABLE
                            )!!
                        ) {
                        } else {
                            return@forEach
                        }
                        // Every matching camera gets the same target, !torchOn, so all flashes end
                        // up in one state.
                        cameraManager.setTorchMode(id, !torchOn)
                    }

                    val switchSound = preferences.getBoolean("switchSound",true)
                    // torchOn is read again after the loop, so the on/off branch follows its value
                    // at this point.
                    if (torchOn) {
                        if (switchSound) {
                            val mediaPlayer = MediaPlayer.create(context, R.raw.torch_off)
                            mediaPlayer.setVolume(1.0f, 1.0f)
                            mediaPlayer.setOnCompletionListener { it.release() }
                            mediaPlayer.start()
                        }
                        // A pending auto-off job is cancelled when the torch goes off.
                        WorkManager.getInstance(context).cancelUniqueWork("TorchOffWork")
                    } else {
                        if (switchSound) {
                            val mediaPlayer = MediaPlayer.create(context, R.raw.torch_on)
                            mediaPlayer.setVolume(1.0f, 1.0f)
                            mediaPlayer.setOnCompletionListener { it.release() }
                            mediaPlayer.start()
                        }

                        val switchAutoOff = preferences.getBoolean("switchAutoOff",false)
                        if(switchAutoOff){
                            val torchOffRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<TorchOffWorker>()
                                .setInitialDelay(1, TimeUnit.MINUTES)  // Set delay to 1 minute
                                .build()
                            // REPLACE drops any earlier pending TorchOffWork, so only the
                            // countdown from the most recent turn-on remains.
                            WorkManager.getInstance(context).enqueueUniqueWork(
                                "TorchOffWork",
                                ExistingWorkPolicy.REPLACE,
                                torchOffRequest
                            )
                        }
                    }

                    // Vibration defaults to on, like the sound switch, while the display, unlock
                    // and auto-off gates default to off.
                    val switchVibrate = preferences.getBoolean("switchVibrate",true)
                    if (switchVibrate) {
                        VibrationHelper.vibrate(context)
                    }

                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }
            }

            // Runs whether the toggle block finished, returned early or caught
            // CameraAccessException.
            cameraManager.unregisterTorchCallback(torchCallback)
        }
    }
}
