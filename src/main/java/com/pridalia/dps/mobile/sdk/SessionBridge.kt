package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface SessionBridge {
    @JavascriptInterface fun fetchTag(name: String)
    @JavascriptInterface fun fetchTag(name: String, url: String)
    @JavascriptInterface fun sessionTimeout()
    @JavascriptInterface fun sessionTimeout(name: String)
}
