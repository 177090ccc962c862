/*
 * Lets web content close the hosting bridge fragment through a JavaScript-callable method, unless
 * that fragment is a bridge view.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView

class FragmentPopupDismisser(private val fragment: BridgeFragment) : PopupDismisser {

	/**
	 * The annotation makes this method callable from the WebView's JavaScript.
	 */
	@JavascriptInterface
	override fun dismissPopup() {
		//a bridge view is never dismissed here.
		if (fragment !is BridgeView)
			fragment.dismiss()
	}
}
