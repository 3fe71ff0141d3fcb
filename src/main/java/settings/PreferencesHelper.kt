/*
 * Every caller opens the same private store by name, so values written anywhere in the app are
 * read everywhere.
 */
package settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The one preference store that MainActivity, TorchForegroundService and ShakeReceiver share.
 */
object PreferencesHelper {

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }
}
