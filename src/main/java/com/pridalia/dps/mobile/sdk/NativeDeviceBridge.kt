package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface NativeDeviceBridge {
    @JavascriptInterface fun checkNetworkStatus()
    @JavascriptInterface fun getDeviceInfo()
}
