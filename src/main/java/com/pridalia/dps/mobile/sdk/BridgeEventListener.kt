package com.pridalia.dps.mobile.sdk

interface BridgeEventListener {
    fun onEvent()
}
