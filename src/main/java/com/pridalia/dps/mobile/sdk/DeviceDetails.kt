/*
 * Holds six optional, mutable device fields and renders them as one string, placing a label from
 * StringDecoder before each value and ending with a closing parenthesis.
 */
package com.pridalia.dps.mobile.sdk

data class DeviceDetails(
    var name: String? = null,
    var mcc: String? = null,
    var mnc: String? = null,
    var version: String? = null,
    var model: String? = null,
    var resolution: String? = null
) {
    override fun toString(): String {
        // A null field prints as the text null, because Kotlin string templates render null that
        // way.
        return "${com.pridalia.dps.mobile.sdk.StringDecoder.decode(84, "")}${name}${com.pridalia.dps.mobile.sdk.StringDecoder.decode(2451, "")}${mcc}${com.pridalia.dps.mobile.sdk.StringDecoder.decode(156, "")}${mnc}${com.pridalia.dps.mobile.sdk.StringDecoder.decode(759, "")}${version}${com.pridalia.dps.mobile.sdk.StringDecoder.decode(6, "")}${model}${com.pridalia.dps.mobile.sdk.StringDecoder.decode(725, "")}${resolution})"
    }
}
