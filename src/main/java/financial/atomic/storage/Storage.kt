package financial.atomic.storage

import android.content.Context

/**
 * Text values the page keeps on the device by key, in the app's private preferences.
 */
class Storage(context: Context) {
    private val preferences = context.getSharedPreferences("financial.atomic.transact.storage", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun set(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
