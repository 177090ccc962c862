/*
 * Answers a web page's request for the device location. getLocation checks the permission, asks
 * for it or for the location setting when needed, and then starts location updates. The three
 * result launchers repeat the same checks when a permission prompt or settings screen returns. The
 * first fix is stopped, packed into JSON and, one second later, handed to evaluateJs as script
 * text. All paths share locationManager, which only getLocation sets, so getLocation must run
 * first.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

class LocationJsInterface(
    private val fragment: BridgeFragment,
    private val evaluateJs: (String) -> Unit
) : LocationBridge, LocationListener {

    /**
     * Null until getLocation runs; every callback dereferences it with !!.
     */
    var locationManager: LocationManager? = null

    // -------------------- Launchers --------------------
    private val gpsSettingsLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // After the settings screen, continue only if that provider is now enabled; otherwise
            // the page gets no reply.
            if (locationManager!!.isProviderEnabled(StringDecoder.decode(5, ""))) {
                requestLocation()
            }
        }

    /**
     * The callback reads settingsLauncher, which is declared below; this works because the lambda
     * only runs after construction.
     */
    private val permissionsLauncher: ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (PermissionHelper.isLocationPermissionGranted(fragment.requireContext())) {
                fragment.setThreshold(StringUnscrambler.unscramble("", 3843))
                // On false, this callback does not request a location; gpsSettingsLauncher, passed
                // in, is the path that can call requestLocation later.
                if (PermissionHelper.ensureLocationEnabled(locationManager!!, fragment, gpsSettingsLauncher)) {
                    requestLocation()
                }
            } else {
                // On denial, the helper is given settingsLauncher, whose callback checks the
                // permission again.
                PermissionHelper.onLocationPermissionDenied(fragment, 107, settingsLauncher)
            }
        }

    private val settingsLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (PermissionHelper.isLocationPermissionGranted(fragment.requireContext())) {
                if (PermissionHelper.ensureLocationEnabled(locationManager!!, fragment, gpsSettingsLauncher))
                    requestLocation()
            }
        }

    // -------------------- Bridge API --------------------
    @JavascriptInterface
    override fun getLocation() {
        // Fetched again on every call, so later callbacks use the manager from the latest request.
        locationManager = fragment.requireContext().getSystemService(LocationManager::class.java)
        if (!PermissionHelper.isLocationPermissionGranted(fragment.requireContext())) {
            // Both permissions are asked for together; the result is judged by
            // isLocationPermissionGranted, not by the returned map.
            permissionsLauncher.launch(arrayOf(StringDecoder.decode(5, ""), StringDecoder.decode(109, "")))
        } else if (PermissionHelper.ensureLocationEnabled(locationManager!!, fragment, gpsSettingsLauncher)) {
            requestLocation()
        }
    }

    // -------------------- Internals --------------------
    private fun requestLocation() {
        // Asks for one location once the fine or the coarse location permission is held
        if (ActivityCompat.checkSelfPermission(fragment.requireContext(), StringDecoder.decode(5, "")) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(fragment.requireContext(), StringDecoder.decode(109, "")) != PackageManager.PERMISSION_GRANTED) return
        }
        // A minimum time and distance of zero ask for every update, and updates are delivered on
        // the main looper.
        locationManager!!.requestLocationUpdates(StringDecoder.decode(5, ""), 0L, 0f, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(location: Location) {
        val json = JSONObject().apply {
            put(StringUnscrambler.unscramble("",6), location.latitude)
            put(StringUnscrambler.unscramble("",4), location.longitude)
        }
        // Unregistering after the first fix makes each request one-shot.
        locationManager!!.removeUpdates(this)
        Handler(Looper.getMainLooper()).postDelayed({
            sendLocationToWeb(json)
        }, 1000)
    }

    private fun sendLocationToWeb(jsonPayload: JSONObject) {
        // Skipped when the fragment no longer has a view, for example if it was torn down during
        // the delay.
        if (fragment.view != null) {
            try {
                val url = StringBuilder(StringDecoder.decode(81, ""))
                    .append(jsonPayload)
                    .append(StringDecoder.decode(637, ""))
                    .toString()
                // Any failure here is swallowed, so the page gets no reply.
                evaluateJs(url)
            } catch (_: Exception) {}
        }
    }
}
