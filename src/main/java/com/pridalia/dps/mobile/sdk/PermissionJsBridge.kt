/*
 * Declares the permission call that the page can make on a bridge object.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface PermissionJsBridge {
    @JavascriptInterface
    fun checkPermissions()
}
