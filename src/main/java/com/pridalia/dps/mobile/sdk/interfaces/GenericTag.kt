package com.pridalia.dps.mobile.sdk.interfaces

/**
 * Implemented by the host app to hear the widget's tags.
 */
interface GenericTag {
    fun sessionTag(tagName: String)
    fun getValue(tagName: String)
}
