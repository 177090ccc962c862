package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface ShareBridge {
    @JavascriptInterface fun shareText(text: String, url: String?)
    @JavascriptInterface fun sharePhoto(base64Image: String, text: String?, url: String?)
    @JavascriptInterface fun printPhoto(base64Image: String, text: String?, url: String?)
}
