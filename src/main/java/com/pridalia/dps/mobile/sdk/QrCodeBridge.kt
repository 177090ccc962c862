package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface QrCodeBridge {
    @JavascriptInterface fun scanQRCode()
    @JavascriptInterface fun selectQRCodeFromPhotos()
}
