/*
 * Static companion functions read and write string settings through PreferenceStore, and both
 * throw if the context is null.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context

/**
 * Miscellaneous app settings
 */
class AppSettings {
    companion object {
        fun readSetting(context: Context?,key: String): String {
            return PreferenceStore.getString(context!!,key)
        }
        fun saveSetting(key: String, data: String, context: Context?){
            // Empty data is not stored as given; the value returned by StringDecoder.decode is
            // stored in its place.
            if (data.isNotEmpty()) {
                PreferenceStore.putString(context!!, key, data)
            }
            else {
                PreferenceStore.putString(context!!, key, StringDecoder.decode(1215,""))
            }
        }
    }
}
