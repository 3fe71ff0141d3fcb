/*
 * Runs the app inside Robolectric and checks it from the user's side. setUp gives every test three
 * motion sensors, two flash cameras and one camera without a flash, a media player that records
 * what it is asked to play, and a synchronous WorkManager. Helpers send timestamped sensor events
 * and then idle the main looper, so broadcasts and posted torch updates finish before the
 * assertions. The tests cover the screen, the service's start and stop, the detector's gates, and
 * the receiver's toggling, auto-off and switch checks.
 */
package cz.syvarex.shake.flashlight

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import settings.PreferencesHelper

@RunWith(RobolectricTestRunner::class)
class ShakeFlashlightTest {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferencesHelper.getPreferences(app)
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    private val cameras = shadowOf(app.getSystemService(CameraManager::class.java)!!)
    /**
     * Every data source the media player prepares, in order, so a test can check which sound
     * played.
     */
    private val played = mutableListOf<DataSource>()

    @Before
    fun setUp() {
        // The flag lives outside any instance, so each test explicitly starts with the torch off.
        ShakeReceiver.torchOn = false
        // Needed for the service to go foreground; one test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)
        // Default sensors exist only once added here; sensor() finds them with getDefaultSensor.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
            .forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        // Back and front cameras with a flash, and one without
        listOf(CameraCharacteristics.LENS_FACING_BACK to true, CameraCharacteristics.LENS_FACING_FRONT to true,
            CameraCharacteristics.LENS_FACING_BACK to false).forEachIndexed { id, (facing, flash) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            // Ids come from the index: cameras 0 and 1 have a flash, and camera 2 has none, so J6
            // expects it never to get a torch mode.
            cameras.addCamera("$id", characteristics)
        }
        // Any source prepares with a 100 ms duration and no preparation delay, and is recorded on
        // the way.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(100, 0) }
        // SynchronousExecutor runs work on the calling thread, so enqueued and cancelled states
        // show up at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    /**
     * Each call builds and starts a new service instance with start id 1; an earlier instance is
     * not destroyed.
     */
    private fun startService() = Robolectric.buildService(TorchForegroundService::class.java).create().startCommand(0, 1)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends one event to every registered listener, with the millisecond time scaled to
     * nanoseconds, then idles so the shake broadcast and any posted torch state write are handled
     * before the caller asserts.
     */
    private fun sensor(type: Int, millis: Long, vararg values: Float) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)!!)
            .setValues(values).setTimestamp(millis * 1_000_000).build())
        idle()
    }

    /**
     * A 4 g push along x clears the default threshold; g = 1 is a phone at rest.
     */
    private fun jolt(millis: Long, g: Float = 4f) = sensor(Sensor.TYPE_ACCELEROMETER, millis, g * SensorManager.GRAVITY_EARTH, 0f, 0f)

    /**
     * Counts every shake broadcast sent since the test began, across all detectors.
     */
    private fun shakes() = shadowOf(app).broadcastIntents.count { it.action == "shake.detector" }

    private fun torches() = listOf(cameras.getTorchMode("0"), cameras.getTorchMode("1"))

    private fun sound(id: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$id")

    /**
     * The tests expect one more per toggle and none for a skipped shake.
     */
    private fun usage() = preferences.getInt("application_usage", 0)

    /**
     * single() also asserts that exactly one entry exists under the unique name.
     */
    private fun torchOffWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("TorchOffWork").get().single()

    private fun wakeLockHeld() = ShadowPowerManager.getLatestWakeLock().isHeld

    @Test
    fun `J1 the launcher opens the screen with its controls`() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // isShown requires the view and all its ancestors to be visible and attached to a window.
        listOf(R.id.buttonStart, R.id.buttonStop, R.id.switchDisplay, R.id.switchUnlocked, R.id.switchSound, R.id.switchVibrate,
            R.id.switchAutoOff, R.id.switchSpecific, R.id.seekBarSensitivity, R.id.seekBarTimeout)
            .forEach { assertTrue(activity.findViewById<View>(it)!!.isShown) }
    }

    @Test
    fun `J2 settings are stored and shown when the screen opens again`() {
        val activity = open()
        // Fresh preferences, so the controls show the defaults.
        assertTrue(activity.findViewById<Switch>(R.id.switchSound)!!.isChecked)
        assertEquals(100, activity.findViewById<SeekBar>(R.id.seekBarTimeout)!!.progress)
        click(activity, R.id.switchDisplay)
        // Setting progress from code still fires onProgressChanged, which stores the value
        // regardless of fromUser.
        activity.findViewById<SeekBar>(R.id.seekBarSensitivity)!!.progress = 7
        assertTrue(preferences.getBoolean("switchDisplay", false))
        assertEquals(7, preferences.getInt("seekBarSensitivity", 4))
        val again = open()
        assertTrue(again.findViewById<Switch>(R.id.switchDisplay)!!.isChecked)
        assertEquals(7, again.findViewById<SeekBar>(R.id.seekBarSensitivity)!!.progress)
    }

    @Test
    fun `J3 J4 the buttons start and stop the service`() {
        val activity = open()
        click(activity, R.id.buttonStart)
        // Robolectric only records the started service, so it is built from that intent below.
        val start = shadowOf(app).nextStartedService
        assertEquals(TorchForegroundService::class.java.name, start.component!!.className)
        val controller = Robolectric.buildService(TorchForegroundService::class.java, start)
        val service = controller.create().startCommand(0, 1).get()
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is ShakeReceiver && it.intentFilter.hasAction("shake.detector") })
        // One listener object serves all three sensors.
        val detector = shadowOf(sensors).listeners.single()
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
            .forEach { assertTrue(shadowOf(sensors).hasListener(detector, sensors.getDefaultSensor(it))) }
        assertTrue(wakeLockHeld())
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Shake Flashlight is running", notification.extras.getCharSequence("android.title").toString())
        assertEquals(app.getString(R.string.notification_foreground_text), notification.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertFalse(shadowOf(service).isForegroundStopped)

        click(activity, R.id.buttonStop)
        // The stop button's intent is delivered to the same instance as start id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // Destroying releases the wake lock and unregisters the sensor listener and the receiver.
        assertFalse(wakeLockHeld())
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
    }

    @Test
    fun `without FOREGROUND_SERVICE the service stays in the background and says so`() {
        shadowOf(app).denyPermissions(Manifest.permission.FOREGROUND_SERVICE)
        val service = startService().get()
        assertNull(shadowOf(service).lastForegroundNotification)
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `J5 a strong jolt is a shake, a weak one is not`() {
        startService()
        jolt(0, g = 1f)
        assertEquals(0, shakes())
        // 100 ms later still counts, since no shake has started a timeout yet.
        jolt(100)
        assertEquals(1, shakes())
    }

    @Test
    fun `J6 each shake toggles every flash camera`() {
        startService()
        jolt(0)
        assertEquals(listOf(true, true), torches())
        assertEquals(listOf(sound(R.raw.torch_on)), played)
        // 2000 ms clears the timeout window of the first shake.
        jolt(2000)
        assertEquals(listOf(false, false), torches())
        assertEquals(sound(R.raw.torch_off), played.last())
        // Camera 2 has no flash and was never set, so asking for its torch mode throws.
        assertThrows(Exception::class.java) { cameras.getTorchMode("2") }
        assertEquals(2, usage())
    }

    @Test
    fun `J7 the torch goes off a minute after it went on`() {
        preferences.edit().putBoolean("switchAutoOff", true).apply()
        startService()
        jolt(0)
        assertEquals(WorkInfo.State.ENQUEUED, torchOffWork().state)
        jolt(2000)
        // Turning the torch off cancels the pending auto-off.
        assertEquals(WorkInfo.State.CANCELLED, torchOffWork().state)
        jolt(4000)
        val work = torchOffWork()
        assertEquals(listOf(true, true), torches())
        // Running the delayed work at once switches both cameras off.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, torchOffWork().state)
        assertEquals(listOf(false, false), torches())
    }

    @Test
    fun `the detector ignores readings within the timeout and follows the sensitivity`() {
        startService()
        jolt(0)
        // At the default timeout setting, a reading 900 ms after a shake is ignored and one at
        // 1200 ms counts.
        jolt(900)
        assertEquals(1, shakes())
        jolt(1200)
        assertEquals(2, shakes())

        preferences.edit().putInt("seekBarTimeout", 10).putInt("seekBarSensitivity", 9).apply()
        // The new service reads timeout 10 and sensitivity 9, about 1.89 g, so both 2 g jolts 200
        // ms apart count and the total goes from 2 to 4; the first service's detector keeps its
        // older threshold and rejects them.
        startService()
        jolt(5000, g = 2f)
        jolt(5200, g = 2f)
        assertEquals(4, shakes())
    }

    @Test
    fun `with switchSpecific a jolt counts only while the phone turns`() {
        preferences.edit().putBoolean("switchSpecific", true).apply()
        startService()
        // No turning yet, so this strong jolt is dropped.
        jolt(0)
        // 3 rad/s is above the gyroscope threshold.
        sensor(Sensor.TYPE_GYROSCOPE, 1000, 3f, 0f, 0f)
        jolt(1000)
        assertEquals(1, shakes())
        // The rate drops to zero, and the next two magnetic readings turn only about 1.9 degrees,
        // which is too little.
        sensor(Sensor.TYPE_GYROSCOPE, 3000, 0f, 0f, 0f)
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 3000, 30f, 0f, 0f)
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 3050, 30f, 1f, 0f)
        jolt(3100)
        assertEquals(1, shakes())
        // This reading turns about 88 degrees from the previous one, so the next jolt counts.
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 3100, 0f, 30f, 0f)
        jolt(3200)
        assertEquals(2, shakes())
    }

    @Test
    fun `the screen and lock checks skip a shake only when their switch is on`() {
        startService()
        val power = shadowOf(app.getSystemService(PowerManager::class.java)!!)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java)!!)
        power.setIsInteractive(false)
        keyguard.setKeyguardLocked(true)
        jolt(0)
        // With both switches off, a phone that is screen-off and locked still toggles.
        assertEquals(listOf(true, true), torches())
        preferences.edit().putBoolean("switchDisplay", true).apply()
        // Screen off with switchDisplay on skips the shake.
        jolt(2000)
        assertEquals(listOf(true, true), torches())
        power.setIsInteractive(true)
        preferences.edit().putBoolean("switchUnlocked", true).apply()
        // Screen on but still locked, with switchUnlocked on, skips too, so usage stays 1.
        jolt(4000)
        assertEquals(listOf(true, true), torches())
        assertEquals(1, usage())
        keyguard.setKeyguardLocked(false)
        jolt(6000)
        assertEquals(listOf(false, false), torches())
    }

    @Test
    fun `an intent aimed at a component is ignored`() {
        // Called directly with an explicit component; the receiver must not act on it.
        ShakeReceiver().onReceive(app, Intent("shake.detector").setComponent(ComponentName(app, ShakeReceiver::class.java)))
        assertEquals(0, usage())
        assertThrows(Exception::class.java) { cameras.getTorchMode("0") }
    }

    @Test
    fun `sound and vibration follow their switches`() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java)!!)
        preferences.edit().putBoolean("switchSound", false).putBoolean("switchAutoOff", true).putBoolean("switchVibrate", false).apply()
        startService()
        jolt(0)
        assertTrue(played.isEmpty())
        // Auto-off is scheduled even with sound off.
        assertEquals(WorkInfo.State.ENQUEUED, torchOffWork().state)
        assertFalse(vibrator.isVibrating)
        // Changed while the service runs and honoured on the next shake, so the setting is read
        // per shake.
        preferences.edit().putBoolean("switchVibrate", true).apply()
        jolt(2000)
        assertTrue(vibrator.isVibrating)
        assertEquals(WorkInfo.State.CANCELLED, torchOffWork().state)
    }
}
