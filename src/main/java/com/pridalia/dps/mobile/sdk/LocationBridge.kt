/*
 * Declares the single location call that WebView JavaScript can invoke through this bridge.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface LocationBridge {
    @JavascriptInterface fun getLocation()
}
