package com.pridalia.dps.mobile.sdk

import android.content.Context
import android.os.Build
import org.json.JSONObject

object AnalyticsLogger {

    fun logEvent(
        context: Context?,
        startTime: String,
        eventName: String,
        eventResults: Boolean,
        permission: Boolean,
        message: String,
        deviceInfo: Boolean? = false
    ) {
        if (context == null) {
            return
        }

        try {
            val event = JSONObject()

            val eventDetails = JSONObject()
            eventDetails.put(StringDecoder.decode(-59, ""), SessionState.accessor.getLabel())
            eventDetails.put(StringDecoder.decode(1575, ""), DateTimeHelper.formatCurrentTime())
            eventDetails.put(StringDecoder.decode(4, ""), DateTimeHelper.calculateDuration(DateTimeHelper.formatCurrentTime(), startTime).seconds)
            eventDetails.put(StringDecoder.decode(-12, ""), eventName)
            eventDetails.put(StringDecoder.decode(-25, ""), if (eventResults) StringDecoder.decode(123, "") else StringDecoder.decode(5, ""))
            if (deviceInfo == true) {
                val deviceInfoJson = JSONObject()
                deviceInfoJson.put(StringDecoder.decode(170, ""), "${SessionState.accessor.getMaxHeight()}${SessionState.accessor.getMaxWidth()}")
                deviceInfoJson.put(StringDecoder.decode(67, ""), DeviceInfoCollector.getSimInfo(context)?.mcc)
                deviceInfoJson.put(StringDecoder.decode(42, ""), Build.VERSION.RELEASE)
                deviceInfoJson.put(StringDecoder.decode(3969, ""), Build.PRODUCT)
                deviceInfoJson.put(StringDecoder.decode(2331, ""), Build.MANUFACTURER)
                event.put(StringDecoder.decode(81, ""), deviceInfoJson)
            }

            val properties = JSONObject()
            properties.put(StringDecoder.decode(20, ""), if (permission) StringDecoder.decode(6, "") else StringDecoder.decode(459, ""))
            properties.put(StringDecoder.decode(14, ""), message)

            val permissionsJson = JSONObject()
            permissionsJson.put(StringDecoder.decode(22, ""), PermissionHelper.isContactsPermissionGranted(context))
            permissionsJson.put(StringDecoder.decode(-72, ""), PermissionHelper.isCameraPermissionGranted(context))
            permissionsJson.put(StringDecoder.decode(135, ""), true)

            event.put(StringDecoder.decode(819, ""), eventDetails)
            event.put(StringDecoder.decode(1403, ""), permissionsJson)
            event.put(StringDecoder.decode(663, ""), properties)
        } catch (e: Exception) {
        }
    }
}
