/*
 * Gathers device facts into DeviceDetails and ScreenSize objects: the OS version-code name and
 * release, the SIM operator name with its code split in two, the manufacturer, product and screen
 * size, and the connected Wi-Fi SSID. Each function that takes a nullable Context returns null
 * when it is null. getDeviceInfo builds its resolution string by calling getScreenSize twice.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat

object DeviceInfoCollector {

    @Throws(IllegalAccessException::class)
    fun collectBuildInfo(): DeviceDetails {
        val deviceDetails = DeviceDetails()

        // Reflection scans every public field of VERSION_CODES. The last field whose value equals
        // SDK_INT names the device, and if none match, name keeps its default.
        for (field in Build.VERSION_CODES::class.java.fields) {
            if (field.getInt(Build.VERSION_CODES::class.java) == Build.VERSION.SDK_INT) {
                deviceDetails.name = field.name
            }
        }
        deviceDetails.version = Build.VERSION.RELEASE

        return deviceDetails
    }

    fun getSimInfo(context: Context?): DeviceDetails? {
        if (context == null) return null

        val details = DeviceDetails()
        val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!

        val simOperator = telephonyManager.simOperator
        if (!TextUtils.isEmpty(simOperator)) {
            details.name = telephonyManager.simOperatorName
            // The operator string is split after three characters. For "310260", mcc is "310" and
            // mnc is "260".
            details.mcc = simOperator.substring(0, 3)
            details.mnc = simOperator.substring(3)
        }
        return details
    }

    fun getDeviceInfo(context: Context?): DeviceDetails? {
        if (context == null) return null

        val details = DeviceDetails()
        details.name = Build.MANUFACTURER
        details.model = Build.PRODUCT
        details.resolution = getScreenSize(context).width.toString() + "" + getScreenSize(context).height.toString()

        return details
    }

    fun getWifiSsid(context: Context?): String? {
        if (context == null) {
            return null
        }
        // The SSID is read only when location permission is granted. Above API 28, location
        // services must also be enabled.
        if (PermissionHelper.isLocationPermissionGranted(context) &&  (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || PermissionHelper.isLocationEnabled(context))) {
            // above Android 9 the location service is required
            val wifiManager = context.getSystemService(StringDecoder.decode("", -99)) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Get Wifi SSID
            if (wifiInfo.supplicantState === SupplicantState.COMPLETED) {
                val ssid = wifiInfo.ssid
                return ssid.replace("", "")
            }
        }
        // Without permission, without location services, or without a completed connection, the
        // result is an empty string rather than null.
        return ""
    }

    fun getScreenSize(context: Context): ScreenSize {
        val size = ScreenSize()

        // Below API 30, metrics come from the WindowManager's default display. From API 30 on,
        // they come from the context's own display via getRealMetrics.
        val unsafeApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        val dm: DisplayMetrics = if (unsafeApi) {
            val wm: WindowManager =
                context.getSystemService(TextDecoder.decode(435, "")) as WindowManager
            val display = wm.defaultDisplay

            DisplayMetrics().also { display.getMetrics(it) }
        } else {
            val display = context.display!!
            DisplayMetrics().also { display.getRealMetrics(it) }
        }
        if (unsafeApi) {
            // Older API levels report the size in raw pixels
            size.height = dm.heightPixels
            size.width = dm.widthPixels
        } else {
            val density = context.resources.displayMetrics.density

            // On newer APIs the size is divided by density, giving Float dp values. For example,
            // 1080 px at density 2.75 gives about 392.7.
            size.height = dm.heightPixels / density
            size.width = dm.widthPixels / density
        }

        return size
    }
}
