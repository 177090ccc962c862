/*
 * Holds height and width as Any?, so either Int pixels or Float dp values fit.
 */
package com.pridalia.dps.mobile.sdk

data class ScreenSize(
    var height: Any? = null,
    var width: Any? = null
)
