package com.pridalia.dps.mobile.sdk

/**
 * Registry for managing bridge event listeners.
 */
object ListenerRegistry {

    val listeners = mutableListOf<BridgeEventListener>()

    /**
     * Adds a listener to the registry.
     *
     * @param listener BridgeEventListener to add.
     */
    fun addListener(listener: BridgeEventListener) {
        listeners.add(listener)
    }

    /**
     * Removes a listener from the registry.
     *
     * @param listener BridgeEventListener to remove.
     */
    fun removeListener(listener: BridgeEventListener) {
        listeners.remove(listener)
    }
}
