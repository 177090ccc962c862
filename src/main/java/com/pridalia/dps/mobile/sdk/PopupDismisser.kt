/*
 * Declares the single popup-dismiss callback exposed to WebView JavaScript.
 */
package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

interface PopupDismisser {

	@JavascriptInterface
	fun dismissPopup()
}
