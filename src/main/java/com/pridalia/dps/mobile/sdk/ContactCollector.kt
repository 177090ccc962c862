package com.pridalia.dps.mobile.sdk

import android.content.ContentUris
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the phone's contacts, stores them and the time they were read (the cache that
 * [ContactsJsBridge.getContacts] and [ContactsJsBridge.emitContacts] read), then sends them to the page.
 */
class ContactCollector(
    private val fragment: BridgeFragment,
    private val evaluateJs: (String) -> Unit,
    private val startTime: String
) : Runnable {

    override fun run() {
        val context = fragment.context ?: return
        val contacts = JSONArray()
        context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID), null, null, null)?.use {
            while (it.moveToNext()) {
                val contactId = it.getString(0)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.toLong())
                contacts.put(JSONObject().apply {
                    put(StringDecoder.decode(91, ""), PhotoContactReader.getContactName(context, uri))
                    put(StringDecoder.decode(4, ""), JSONArray(PhotoContactReader.getPhoneNumbers(context, contactId, true)))
                    put(StringDecoder.decode(141, ""), JSONArray(PhotoContactReader.getEmailAddresses(context, contactId, true)))
                })
            }
        }
        AppSettings.saveSetting(StringDecoder.a(561, ""), contacts.toString(), context)
        AppSettings.saveSetting(StringUnscrambler.a("", 2365), DateTimeHelper.formatCurrentTime(), context)

        Handler(Looper.getMainLooper()).postDelayed({
            if (fragment.view != null) {
                try {
                    evaluateJs(StringDecoder.a(91, "") + contacts + ';')
                } catch (_: Exception) { }
            }
        }, 1000)
        AnalyticsLogger.logEvent(context, startTime, StringDecoder.a(5, ""), true, true, StringDecoder.a(6, ""))
    }
}
