/*
 * Wraps an activity and a bridge configuration, and builds either a popup or a view from them on
 * request. A NullPointerException thrown while building either one is caught and turned into a
 * null result.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag

class Bridge(private val activity: Activity,private var config: BridgeConfig){

    companion object {
        /**
         * This is shared by every Bridge instance. Because it is lateinit, reading it before it is
         * assigned throws UninitializedPropertyAccessException.
         */
        lateinit var genericTag: GenericTag
    }


    fun popup(): BridgePopup? {
        return try {
            BridgePopup(activity,config)
        }catch (io:NullPointerException){
            null
        }
    }


    fun view(): BridgeView? {
        return try {
            BridgeView(activity,config)
        }catch (io:NullPointerException){
            null
        }
    }

}
