/*
 * Routes tag, link and session-timeout calls either to the shared Bridge.genericTag or to the
 * hosting fragment. Tag reads and session tagging go to Bridge.genericTag. A non-empty url starts
 * an activity from the fragment. A timeout without a name posts a rationale dialog through
 * PermissionHelper.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class FragmentTagHandler(private val fragment: BridgeFragment) : SessionBridge {

	override fun fetchTag(name: String) {
		Bridge.genericTag.getValue(name)
	}

	override fun fetchTag(name: String, url: String) {
		// Only an empty url reads the tag; any other url is opened in an external activity.
		if (url.isBlank() && url.isEmpty()) {
			Bridge.genericTag.getValue(name)
		} else {
			val action = com.pridalia.dps.mobile.sdk.StringDecoder.decode(63, "")
			// A whitespace-only url is blank but not empty, so it also reaches this branch and is
			// parsed as a Uri.
			val uri = Uri.parse(url)
			val intent = Intent(action, uri)
			fragment.startActivity(intent)
		}
	}

	override fun sessionTimeout() {
		// The dialog is shown on this handler's fragment.
		PermissionHelper.postRationaleDialog(fragment,
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", -3),
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 945),
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 945),
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 189), 2)
	}

	@JavascriptInterface
	override fun sessionTimeout(name: String) {
		Bridge.genericTag.sessionTag(name)
	}

}
