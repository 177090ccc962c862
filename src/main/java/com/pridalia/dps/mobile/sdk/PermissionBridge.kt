/*
 * Answers the page's permission query by passing the fragment and evaluateJs to
 * PermissionHelper.sendPermissionStatus.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class PermissionBridge (private val fragment: BridgeFragment, private val evaluateJs: (String) -> Unit):
    PermissionJsBridge {
    @JavascriptInterface
    override fun checkPermissions() { PermissionHelper.sendPermissionStatus(fragment, evaluateJs) }
}
