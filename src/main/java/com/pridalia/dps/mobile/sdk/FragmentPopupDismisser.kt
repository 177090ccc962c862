package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface

import androidx.fragment.app.DialogFragment

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView

class FragmentPopupDismisser(private val fragment: BridgeFragment) : PopupDismisser {

	@JavascriptInterface
	override fun dismissPopup() {
		val dialogFragment = fragment as? DialogFragment
		//a bridge view is never dismissed here.
		if (dialogFragment !is BridgeView && dialogFragment is BridgeFragment)
			dialogFragment?.dismiss()
	}
}
