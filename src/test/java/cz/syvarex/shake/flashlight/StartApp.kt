/*
 * Launches the app as the launcher would, presses Start, builds the service from the intent that
 * press recorded, and prints the screen's top-level views and the foreground notification. Both
 * classes are taken from intents, so the output follows the manifest and the button's wiring
 * rather than class names written here.
 */
package cz.syvarex.shake.flashlight

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.Service
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, which stands in for the phone: `mvn -B test -Dtest=StartApp`.
 * It does only the host's part and prints what the user would see.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Runs the androidx.startup initializers registered in the manifest, as app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        activity.findViewById<View>(R.id.buttonStart)!!.performClick()
        val started = shadowOf(app).nextStartedService
        val serviceClass = Class.forName(started.component!!.className) as Class<Service>
        val service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get()

        println("Screen of ${activityClass.simpleName}:")
        // The first child of the content frame is the layout root; only its direct children are
        // listed, not nested ones.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        for (i in 0 until screen.childCount) {
            val view = screen.getChildAt(i)
            // A view without an id has no entry name to look up, so it gets none.
            val name = if (view.id == View.NO_ID) "" else " " + app.resources.getResourceEntryName(view.id)
            // Switch is checked before TextView because a Switch is also a TextView; a Button
            // prints as a TextView with its label.
            println("  " + view.javaClass.simpleName + name + when (view) {
                is Switch -> " \"${view.text}\" " + if (view.isChecked) "on" else "off"
                is TextView -> " \"${view.text}\""
                is SeekBar -> " ${view.progress} of ${view.max}"
                else -> ""
            })
        }
        val notification = shadowOf(service).lastForegroundNotification
        println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) +
            " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
