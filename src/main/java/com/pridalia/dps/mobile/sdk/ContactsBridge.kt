/*
 * Declares two contact-reading calls that JavaScript in a WebView can invoke through this bridge.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface
import java.text.ParseException
import org.json.JSONException

interface ContactsBridge {
    @Throws(ParseException::class, JSONException::class)
    @JavascriptInterface fun getContacts()
    @JavascriptInterface fun getOneContact()
}
