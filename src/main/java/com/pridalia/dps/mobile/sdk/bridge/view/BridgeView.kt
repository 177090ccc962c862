package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/** The bridge embedded in the host's layout. */
class BridgeView : BridgeFragment {
    constructor() : super()
    constructor(activity: Activity, config: BridgeConfig) : super(activity, config, false)
}
