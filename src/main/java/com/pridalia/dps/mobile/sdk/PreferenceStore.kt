/*
 * Saves and reads string values in a private SharedPreferences file whose name comes from
 * StringDecoder. Companion functions let callers use it without an instance.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore {

    companion object {

        fun putString(context: Context, key: String, value: String) {
            val preferences: SharedPreferences = context.getSharedPreferences(
                StringDecoder.decode(891, ""), Context.MODE_PRIVATE
            )
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.apply()
            // apply has already queued the write; commit also writes it synchronously, and its
            // result is ignored.
            editor.commit()
        }

        fun getString(context: Context, key: String): String {
            val preferences: SharedPreferences = context.getSharedPreferences(
                StringDecoder.decode(38, ""), Context.MODE_PRIVATE
            )
            // A key never stored returns the empty-string default.
            return preferences.getString(key, "")!!
        }
    }
}
