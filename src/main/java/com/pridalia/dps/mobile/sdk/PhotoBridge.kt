package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface PhotoBridge {
    @JavascriptInterface fun selectFromPhotos(maxWidth: Int, maxHeight: Int)
    @JavascriptInterface fun takePhoto(maxWidth: Int, maxHeight: Int)
}
