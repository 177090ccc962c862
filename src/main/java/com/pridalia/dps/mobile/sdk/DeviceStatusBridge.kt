/*
 * Reports network connectivity and device details to a web page by passing script strings to
 * evaluateJS. checkNetworkStatus registers a connectivity callback that tracks the
 * internet-capable networks it has seen. One second after each change, it runs one of two scripts,
 * depending on whether that set is empty. getDeviceInfo builds a JSON object of SIM, build, device
 * and Wi-Fi SSID data and hands it to a script after the same delay. Every delayed call runs on
 * the main looper, is skipped once the fragment has no view, and swallows exceptions from
 * evaluateJS.
 */
package com.pridalia.dps.mobile.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONException
import org.json.JSONObject

class DeviceStatusBridge(
    private val fragment: BridgeFragment?,
    private val evaluateJS: (String) -> Unit
) : NativeDeviceBridge {

    /**
     * A null fragment turns this expression into null, and the cast to a non-null type then
     * throws, so construction needs a fragment attached to a context.
     */
    val connectivityManager: ConnectivityManager =
        fragment?.requireContext()?.getSystemService(ConnectivityManager::class.java) as ConnectivityManager

    /** The callback of the last check; the next check replaces it. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun checkNetworkStatus() {
        // Transport types are alternatives, so this matches any internet-capable network on Wi-Fi
        // or cellular.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // A set, so repeated onAvailable calls for one network count it once; notifications
            // follow whether this set is empty, not its size.
            val networks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // Capabilities can be null for a network that is already gone; such networks are
                // not added.
                if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    networks.add(network)
                    scheduleNotify()
                }
            }

            override fun onLost(network: Network) {
                // Losing one of two networks leaves the set non-empty, so the available script
                // runs, not the lost one.
                networks.remove(network)
                scheduleNotify()
            }

            // Emptiness is read when posting, not when the delay ends, and each change posts its
            // own message, so two quick changes produce two script calls.
            private fun scheduleNotify() {
                if (networks.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).postDelayed({ notifyAvailable(this@DeviceStatusBridge) }, 1000)
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ notifyLost(this@DeviceStatusBridge) }, 1000)
                }
            }

            private fun notifyAvailable(bridge: DeviceStatusBridge) {
                // The fragment's view may be gone by the time the delay ends; the script is
                // skipped then.
                if (bridge.fragment?.view != null) {
                    try {
                        bridge.evaluateJS(com.pridalia.dps.mobile.sdk.StringDecoder.decode(345, ""))
                    } catch (e: Exception) {
                    }
                }
            }

            private fun notifyLost(bridge: DeviceStatusBridge) {
                if (bridge.fragment?.view != null) {
                    try {
                        bridge.evaluateJS(com.pridalia.dps.mobile.sdk.StringDecoder.decode(-32, ""))
                    } catch (e: Exception) {
                    }
                }
            }
        }

        // Unregistering the previous callback first keeps one callback per bridge across repeated
        // checks.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = callback
        connectivityManager.registerNetworkCallback(request, callback)

        // Callbacks fire only for matching networks, so when none exists this explicit check is
        // what tells the page it is offline.
        if (!PermissionHelper.isNetworkAvailable(fragment?.requireContext())) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (fragment?.view != null) {
                    try {
                        evaluateJS(com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 1815))
                    } catch (e: Exception) {
                    }
                }
            }, 1000)
        }
    }

    @Throws(IllegalAccessException::class, JSONException::class)
    override fun getDeviceInfo() {
        // With org.json, putting a null value drops the key, so a null SIM or device result leaves
        // its key out.
        val deviceInfo = JSONObject().apply {
            put(com.pridalia.dps.mobile.sdk.StringDecoder.decode(-37, ""), DeviceInfoCollector.getSimInfo(fragment?.requireContext())?.let { ReflectionJsonSerializer.toJson(it) })
            put(com.pridalia.dps.mobile.sdk.StringDecoder.decode(713, ""), ReflectionJsonSerializer.toJson(DeviceInfoCollector.collectBuildInfo()))
            put(com.pridalia.dps.mobile.sdk.StringDecoder.decode(105, ""), DeviceInfoCollector.getDeviceInfo(fragment?.requireContext())?.let { ReflectionJsonSerializer.toJson(it) })
            put(com.pridalia.dps.mobile.sdk.StringDecoder.decode(4, ""), DeviceInfoCollector.getWifiSsid(fragment?.requireContext()))
        }

        Handler(Looper.getMainLooper()).postDelayed({
            if (fragment?.view != null) {
                try {
                    // The JSONObject is turned into text by string concatenation and wrapped
                    // between two script fragments.
                    evaluateJS(com.pridalia.dps.mobile.sdk.StringDecoder.decode(4, "") + deviceInfo + com.pridalia.dps.mobile.sdk.StringDecoder.decode(50, ""))
                } catch (e: Exception) {
                }
            }
        }, 1000)
    }
}
