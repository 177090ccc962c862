package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/** The bridge shown as a popup dialog. */
class BridgePopup : BridgeFragment {
    constructor() : super()
    constructor(activity: Activity, config: BridgeConfig) : super(activity, config, true)
}
