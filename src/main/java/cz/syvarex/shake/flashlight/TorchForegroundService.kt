/*
 * Runs a foreground service that turns device motion into torch toggles. onCreate registers a
 * ShakeReceiver for the "shake.detector" action and builds a ShakeDetector from the stored
 * sensitivity, timeout and specific-mode preferences. It attaches the detector to whichever of the
 * accelerometer, gyroscope and magnetometer exist, and it holds a partial wake lock. When the
 * detector calls back, the service broadcasts "shake.detector", which the registered ShakeReceiver
 * handles. onStartCommand posts the ongoing notification and enters the foreground, and onDestroy
 * undoes the listener, receiver and wake-lock setup.
 */
package cz.syvarex.shake.flashlight

import listeners.ShakeDetector
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log.d
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import settings.PreferencesHelper

class TorchForegroundService : Service() {

    companion object {
        private const val TAG = "TorchForegroundService"
        const val CHANNEL_ID = "service_channel"
        /**
         * Id of the ongoing notification; every onStartCommand posts under this id, so later calls
         * update the same notification rather than adding another.
         */
        const val NOTIFICATION_ID = 42
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives as long as the
     * service.
     */
    private lateinit var shakeReceiver: ShakeReceiver

    private var sensorManager: SensorManager ?= null
    private lateinit var shakeDetector: ShakeDetector
    private var accelerometer: Sensor ?= null
    private var gyroscope: Sensor ?= null
    private var magneticField: Sensor ?= null

    /**
     * Acquired in onCreate without a timeout, so it stays held until onDestroy releases it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onCreate() {

        super.onCreate()
        d(TAG, "########## TorchForegroundService -> onCreated()")

        shakeReceiver = ShakeReceiver()
        // Registered as not exported, so broadcasts sent by other apps don't reach the receiver.
        ContextCompat.registerReceiver(
            baseContext,
            shakeReceiver,
            IntentFilter("shake.detector"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )


        // Initialize sensorManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device lacks that sensor, and each null sensor is
        // skipped during registration below.
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        magneticField = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)


        val preferences = PreferencesHelper.getPreferences(context = this)

        // The stored value is shifted before use: the default 4 becomes a sensitivity of 5.
        val seekBarSensitivity = preferences.getInt(
            "seekBarSensitivity", /* defaultValue = */ 4
        ) + 1
        // Multiplied by 10 into a Long: the default 100 becomes 1000.
        val seekBarTimeout =
            preferences.getInt("seekBarTimeout", /* defaultValue = */ 100) *
                    10L
        val switchSpecific = preferences.getBoolean(
            "switchSpecific", /* defaultValue = */ false
        )

        // The lambda ignores its argument and only broadcasts; the toggling itself happens in
        // ShakeReceiver.
        shakeDetector = ShakeDetector(
            { _ ->
                val shakeIntent =
                    Intent("shake.detector")

                // An implicit intent with no component set, which is what ShakeReceiver requires
                // before acting.
                sendBroadcast(shakeIntent)
            },
            seekBarTimeout,
            seekBarSensitivity,
            switchSpecific
        )

        // Register the sensor listener
        if (accelerometer != null) {
            // One ShakeDetector instance listens to all present sensors at SENSOR_DELAY_UI.
            sensorManager?.registerListener(
                shakeDetector,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        if (gyroscope != null) {
            sensorManager?.registerListener(
                shakeDetector,
                gyroscope,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        if (magneticField != null) {
            sensorManager?.registerListener(
                shakeDetector,
                magneticField,
                SensorManager.SENSOR_DELAY_UI
            )
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            /* levelAndFlags = */ PowerManager.PARTIAL_WAKE_LOCK,
            /* tag = */ "ShakeFlashlight::ShakeFlashlightWakelockTag"
        )
        wakeLock.acquire()

    }

    override fun onDestroy() {

        d(TAG, "########## TorchForegroundService -> onDestroy()")

        // Unregistering by listener alone removes it from every sensor it was registered on.
        sensorManager?.unregisterListener(shakeDetector)
        unregisterReceiver(shakeReceiver)

        // Checked first because calling release() on a lock that is not held throws.
        if(wakeLock.isHeld) {
            d(TAG, "########## TorchForegroundService -> onDestroy() - wakeLock.isHeld -> call wakeLock.release()")
            wakeLock.release()
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Any action containing this string counts as a stop request; a null intent, as delivered
        // when a START_STICKY service is recreated, falls through to the notification path.
        if (intent?.action != null && intent.action!!.contains("cz.syvarex.shake.flashlight.stop")) {
            d(TAG, "########## TorchForegroundService -> onStartCommand() - call stopSelf()")
            // stopSelf() only requests the stop, so the notification code below still runs for
            // this call.
            stopSelf()
        }

        d(TAG, "########## TorchForegroundService -> generateForegroundNotification()");
        val notificationIntent = Intent(this, MainActivity::class.java);
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        val iconNotification = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_images_file,
            resources.newTheme()
        )
        val notificationBitmap = iconNotification?.toBitmap()


            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creating a group or channel with an existing id does not make a duplicate, so
            // repeating this on every start command leaves a single channel.
            notificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    "chats_group",
                    "Chats"
                )
            )

            // Create the NotificationChannel
            val importance = NotificationManager.IMPORTANCE_LOW
            val name = "Service Notifications"
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            // VISIBILITY_SECRET hides this channel's notifications on the lock screen.
            mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationManager.createNotificationChannel(mChannel)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        val titleText = "${getString(R.string.app_name)} ${getString(R.string.notification_foreground)}"
        val contentText = getString(R.string.notification_foreground_text)
        builder
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_flashlight_notification)
            .setPriority(Notification.PRIORITY_LOW)
            .setWhen(0)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setOngoing(true)

        // The large icon is added only if the drawable converted to a bitmap, and it is scaled to
        // 128 by 128 pixels without filtering.
        if (notificationBitmap != null) {
            builder.setLargeIcon(Bitmap.createScaledBitmap(notificationBitmap, 128, 128, false))
        }

        val notification = builder.build()

        // If FOREGROUND_SERVICE is not granted, the service only shows a toast and never calls
        // startForeground.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.FOREGROUND_SERVICE
            ) == PackageManager.PERMISSION_GRANTED
        )
        // Handle permission already granted scenario
            startForeground(
                /* id = */NOTIFICATION_ID,
                /* notification = */ notification
            );
        else
            Toast.makeText(
                applicationContext,
                "Permission not granted",
                Toast.LENGTH_SHORT
            ).show();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }


}
