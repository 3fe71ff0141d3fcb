/*
 * Shows one screen whose buttons send start and stop intents to TorchForegroundService and whose
 * switches and seek bars mirror entries in the shared preference store. Each control is first set
 * from the store and only then given a listener that writes every change straight back. The
 * activity keeps no state of its own; the store holds it all.
 */
package cz.syvarex.shake.flashlight

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import settings.PreferencesHelper

/**
 * The one screen: starts and stops TorchForegroundService and edits the settings that the service
 * and ShakeReceiver read. Each control's id name is the key of its preference.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val preferences = PreferencesHelper.getPreferences(this)

        findViewById<Button>(R.id.buttonStart)!!.setOnClickListener {
            startForegroundService(Intent(this, TorchForegroundService::class.java))
        }
        findViewById<Button>(R.id.buttonStop)!!.setOnClickListener {
            // Stopping goes through startService with an action rather than stopService, so the
            // service receives it as a command and stops itself, as the start and stop test
            // checks.
            startService(Intent(this, TorchForegroundService::class.java).setAction("cz.syvarex.shake.flashlight.stop"))
        }

        // The defaults are the ones that the service and the receiver read with.
        mapOf(
            R.id.switchDisplay to false, R.id.switchUnlocked to false, R.id.switchSound to true,
            R.id.switchVibrate to true, R.id.switchAutoOff to false, R.id.switchSpecific to false
        ).forEach { (id, default) ->
            val key = resources.getResourceEntryName(id)
            val switch = findViewById<Switch>(id)!!
            // The listener is attached only after this, so restoring the stored value does not
            // write it back.
            switch.isChecked = preferences.getBoolean(key, default)
            switch.setOnCheckedChangeListener { _, checked -> preferences.edit().putBoolean(key, checked).apply() }
        }

        mapOf(R.id.seekBarSensitivity to 4, R.id.seekBarTimeout to 100).forEach { (id, default) ->
            val key = resources.getResourceEntryName(id)
            val seekBar = findViewById<SeekBar>(id)!!
            seekBar.progress = preferences.getInt(key, default)
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // fromUser is ignored, so a change made from code is stored as well.
                    preferences.edit().putInt(key, progress).apply()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }
}
