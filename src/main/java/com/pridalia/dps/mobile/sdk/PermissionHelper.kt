/*
 * Handles refused runtime permissions for a BridgeFragment, shows explanatory and settings
 * dialogs, checks permission, location and network state, and reports permission status to a
 * script callback. Each denial handler reads a value through AppSettings and then either stores a
 * new key/value pair or calls postRationaleDialog. postRationaleDialog posts showRationaleDialog
 * to the main looper, and the dialog's buttons route by request code into onDialogButtonClicked,
 * which launches a permission request or a settings intent, or into onSettingsDialogClicked.
 * sendPermissionStatus builds a JSONObject from the grant checks and passes it through
 * invokeWithJson to the callback after a one-second delay. The object keeps no fields, so anything
 * remembered between calls lives in AppSettings.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * A stateless singleton: every method receives its fragment, Context or launcher as arguments, so
 * callers can use it from anywhere without setup.
 */
object PermissionHelper {

    /**
     * Acts only when shouldShowRequestPermissionRationale is false, which Android reports both
     * before the first request and after a permanent refusal. It then makes a three-way choice on
     * the saved value. An empty value stores one pair. A value equal to a set string shows the
     * dialog and stores nothing. Any other value stores a different pair.
     */
    fun onCameraPermissionDenied(
        fragment: BridgeFragment,
        requestCode: Int,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        val shouldShowRationale =
            fragment.shouldShowRequestPermissionRationale(d1.a(12, ""))

        if (!shouldShowRationale) {
            val savedAuth =
                AppSettings.readSetting(fragment.requireContext(), d1.a(219, ""))

            // Both are vals without initializers, so Kotlin's definite-assignment check forces
            // every branch that reaches saveSetting to set them both. This is why the dialog
            // branch must leave through return.
            val key: String
            val value: String

            if (savedAuth.isNotEmpty()) {
                if (savedAuth == d1.a(3, "")) {
                    postRationaleDialog(
                        fragment,
                        fragment.config.appName,
                        d1.a(85, ""),
                        d1.a(5, ""),
                        d1.a(6, ""),
                        requestCode,
                        activityResultLauncher
                    )
                    // Returning here skips the saveSetting call below, so showing the dialog
                    // leaves the stored setting unchanged.
                    return
                } else {
                    key = d1.a(2107, "")
                    value = d1.a(3, "")
                }
            } else {
                key = d1.a(4, "")
                value = d1.a(5, "")
            }

            AppSettings.saveSetting(key, value, fragment.requireContext())
        }
    }

    /**
     * Uses the same three-way choice as onCameraPermissionDenied, but each branch calls
     * saveSetting directly instead of sharing key and value variables. Because of that, the dialog
     * branch needs no return.
     */
    fun onContactsPermissionDenied(
        fragment: BridgeFragment,
        requestCode: Int,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        if (!fragment.shouldShowRequestPermissionRationale(w6.a("", 114))) {
            val savedAuth =
                AppSettings.readSetting(fragment.requireContext(), w6.a("", 1645))
            if (savedAuth.isNotEmpty()) {
                if (savedAuth == w6.a("", 45)) {
                    postRationaleDialog(
                        fragment,
                        fragment.config.appName,
                        w6.a("", 75),
                        w6.a("", 6),
                        w6.a("", 3),
                        requestCode,
                        activityResultLauncher
                    )
                } else {
                    AppSettings.saveSetting(
                        w6.a("", -82),
                        w6.a("", 3),
                        fragment.requireContext()
                    )
                }
            } else {
                AppSettings.saveSetting(
                    w6.a("", 299),
                    w6.a("", 165),
                    fragment.requireContext()
                )
            }
        }
    }

    /**
     * Unlike the handlers above, this one proceeds when either of two rationale checks is false.
     * Its comparison ignores case, and the branches are inverted. A non-empty value that does not
     * match shows the dialog and returns. A matching value stores a pair. An empty value stores
     * another pair.
     */
    fun onLocationPermissionDenied(
        fragment: BridgeFragment,
        requestCode: Int,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        val shouldShowFirstRationale =
            fragment.shouldShowRequestPermissionRationale(d1.a(6, ""))
        val shouldShowSecondRationale =
            fragment.shouldShowRequestPermissionRationale(d1.a(58, ""))
        if (!shouldShowFirstRationale || !shouldShowSecondRationale) {
            val savedAuth =
                AppSettings.readSetting(fragment.requireContext(), d1.a(138, ""))
            if (savedAuth.isNotEmpty()) {
                if (!savedAuth.equals(d1.a(127, ""), true)) {
                    postRationaleDialog(
                        fragment,
                        fragment.config.appName,
                        d1.a(137, ""),
                        d1.a(134, ""),
                        d1.a(3, ""),
                        requestCode,
                        activityResultLauncher
                    )
                    return
                } else {
                    AppSettings.saveSetting(
                        d1.a(2695, ""),
                        d1.a(6, ""),
                        fragment.requireContext()
                    )
                }
            } else {
                AppSettings.saveSetting(
                    d1.a(423, ""),
                    d1.a(3717, ""),
                    fragment.requireContext()
                )
            }
        }
    }

    /**
     * Returns the provider state at once, while the dialog is only queued on the main thread. A
     * caller therefore sees false before anything is on screen. Code 108 makes the dialog's
     * positive button call launchSettingsIntent, and the title and message go in positionally.
     */
    fun ensureLocationEnabled(
        locationManager: LocationManager,
        fragment: BridgeFragment,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ): Boolean {
        val locationEnabled = locationManager.isProviderEnabled(w6.a("", 120))
        if (!locationEnabled) {
            // Positive button keeps its default text
            postRationaleDialog(
                fragment,
                w6.a("", 407),
                w6.a("", 95),
                negativeButton = w6.a("", 3),
                code = 108,
                activityResultLauncher = activityResultLauncher
            )
        }
        return locationEnabled
    }

    /**
     * The launched activity's result arrives in the callback registered with this launcher, not
     * here.
     */
    fun launchSettingsIntent(activityResultLauncher: ActivityResultLauncher<Intent>) {
        val intent = Intent(w6.a("", 149))
        activityResultLauncher.launch(intent)
    }

    /**
     * Posting to the main looper lets callers on any thread request a dialog. The dialog is built
     * later, so the fragment must still be attached then, because requireContext throws
     * IllegalStateException otherwise. Empty title or message strings make showRationaleDialog
     * fall back to text chosen by code.
     */
    fun postRationaleDialog(
        fragment: BridgeFragment,
        title: String? = "",
        message: String? = "",
        positiveButton: String? = d1.a(-39, ""),
        negativeButton: String? = "",
        code: Int,
        activityResultLauncher: ActivityResultLauncher<Intent>? = null,
        permissionLauncher: ActivityResultLauncher<String>? = null
    ) {
        Handler(Looper.getMainLooper()).post {
            showRationaleDialog(
                fragment,
                title,
                code,
                message,
                positiveButton,
                negativeButton,
                activityResultLauncher,
                permissionLauncher
            )
        }
    }

    /**
     * Must run on the main thread because it creates and shows a dialog. A title is used as given
     * when it is non-empty and differs from one set string. Otherwise codes 3 and 4 pick their own
     * titles, 5 and 6 share one, and any other code leaves the dialog untitled. For example, code
     * 108 with a non-empty title keeps that title.
     */
    fun showRationaleDialog(
        fragment: BridgeFragment,
        title: String?,
        code: Int,
        message: String?,
        positiveButton: String?,
        negativeButton: String?,
        activityResultLauncher: ActivityResultLauncher<Intent>?,
        permissionLauncher: ActivityResultLauncher<String>?,
    ) {
        val alertDialogBuilder = AlertDialog.Builder(fragment.requireContext())
        if (title!!.isNotEmpty() && title != d1.a(45, "")) {
            alertDialogBuilder.setTitle(title)
        } else {
            // Fall back to a title chosen by the request code
            when (code) {
                3 -> {
                    alertDialogBuilder.setTitle(d1.a(-112, ""))
                }

                4 -> {
                    alertDialogBuilder.setTitle(d1.a(-48, ""))
                }

                5,
                6 -> {
                    alertDialogBuilder.setTitle(d1.a(3, ""))
                }
            }
        }
        // Messages follow the same rule as titles. Fallback messages are parsed as HTML in compact
        // mode, so markup in them shows as styled text. Codes outside 3 to 6 get no fallback
        // message.
        if (message!!.isNotEmpty() && message != d1.a(1989, "")) {
            alertDialogBuilder.setMessage(message)
        } else {
            // Fall back to a message chosen by the request code
            when (code) {
                3 -> {
                    alertDialogBuilder.setMessage(
                        HtmlCompat.fromHtml(
                            d1.a(135, ""),
                            HtmlCompat.FROM_HTML_MODE_COMPACT
                        )
                    )
                }

                4 -> {
                    alertDialogBuilder.setMessage(
                        HtmlCompat.fromHtml(
                            d1.a(4, ""),
                            HtmlCompat.FROM_HTML_MODE_COMPACT
                        )
                    )
                }

                5,
                6 -> {
                    alertDialogBuilder.setMessage(
                        HtmlCompat.fromHtml(
                            d1.a(4, ""),
                            HtmlCompat.FROM_HTML_MODE_COMPACT
                        )
                    )
                }
            }
        }
        // Both launchers are captured when the dialog is built, so the click uses the launchers
        // that were passed to postRationaleDialog.
        alertDialogBuilder.setPositiveButton(positiveButton) { dialog, which ->
            onDialogButtonClicked(
                code,
                fragment,
                activityResultLauncher,
                permissionLauncher,
                dialog,
                which
            )
        }
        // The builder itself is captured so onSettingsDialogClicked can pass it on to
        // onDismissDialogClicked.
        alertDialogBuilder.setNegativeButton(negativeButton) { dialog, which ->
            onSettingsDialogClicked(code, fragment, alertDialogBuilder, dialog, which)
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Dispatches on the request code. Codes 3 to 6 ask permissionLauncher for a single permission,
     * so they need a non-null permissionLauncher or `!!` throws NullPointerException. Codes 101 to
     * 108 and 110 need activityResultLauncher in the same way. Any other code does nothing beyond
     * the dialog closing.
     */
    fun onDialogButtonClicked(
        code: Int,
        fragment: BridgeFragment,
        activityResultLauncher: ActivityResultLauncher<Intent>?,
        permissionLauncher: ActivityResultLauncher<String>?,
        dialog: DialogInterface?,
        which: Int
    ) {
        when (code) {
            3 -> {
                permissionLauncher!!.launch(d1.a(999, ""))
            }

            4 -> {
                permissionLauncher!!.launch(d1.a(32, ""))

            }

            5 -> {
                permissionLauncher!!.launch(d1.a(2419, ""))
            }

            6 -> {
                // Code 6 launches only on API 29 (Q) or later. On older versions, the click just
                // closes the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissionLauncher!!.launch(d1.a(-31, ""))
                } else {
                    return
                }
            }

            // These codes lead to the app's details settings
            101, 102, 103, 104, 105, 106, 107, 110 -> {
                openAppSettings(fragment, activityResultLauncher!!)
            }

            108 -> {
                launchSettingsIntent(activityResultLauncher!!)
            }
        }
    }

    /**
     * Code 2 removes the fragment through its activity's fragment manager. commit is asynchronous,
     * so the removal takes effect on a later main-loop pass. Every other code goes to
     * onDismissDialogClicked. In either case, AlertDialog closes itself after the click.
     */
    fun onSettingsDialogClicked(
        code: Int,
        fragment: BridgeFragment,
        alertDialogBuilder: AlertDialog.Builder,
        dialog: DialogInterface?,
        which: Int,
    ) {
        when (code) {
            2 -> {
                val fm = fragment.requireActivity().supportFragmentManager
                val transaction = fm.beginTransaction()
                transaction.remove(fragment).commit()
            }

            else -> {
                onDismissDialogClicked( alertDialogBuilder, dialog, which)
            }
        }
    }

    /**
     * The dialog closes through AlertDialog's own handling of button clicks. This body only reads
     * the builder's context.
     */
    fun onDismissDialogClicked(
        alertDialogBuilder: AlertDialog.Builder,
        dialog: DialogInterface?,
        which: Int
    ) {
        alertDialogBuilder.context
    }

    /**
     * The URI pairs a fixed scheme with this app's package name, so the launched screen is tied to
     * the current package. The fragment must be attached for requireContext to succeed.
     */
    fun openAppSettings(fragment: BridgeFragment,
                        activityResultLauncher: ActivityResultLauncher<Intent>) {
        val intent = Intent(d1.a(6, ""))
        val uri = Uri.fromParts(d1.a(51, ""), fragment.requireContext().packageName, null)
        intent.data = uri
        activityResultLauncher.launch(intent)
    }

    /**
     * Returns early when the fragment has no view, checking both before building the JSON and
     * before posting. The callback then runs on the main thread after 1000 ms. Any exception, such
     * as one from requireContext on a detached fragment, is caught, and the method returns without
     * a signal.
     */
    fun sendPermissionStatus(fragment: BridgeFragment, evaluateJS:(script: String) -> Unit) {
        try {
            // Check if the fragment's view is available
            if (fragment.view == null) {
                return
            }

            // Create JSON object
            val permissionStatus = JSONObject()

            // Populate JSON with the permissions granted
            permissionStatus.put(
                d1.a(385, ""),
                isCameraPermissionGranted(fragment.requireContext())
            )
            permissionStatus.put(
                d1.a(-33, ""),
                isLocationPermissionGranted(fragment.requireContext())
            )
            // This third entry is always true, independent of any permission check.
            permissionStatus.put(
                d1.a(1911, ""),
                true
            )

            // Hand the result to the callback on the main thread
            if (fragment.view == null) {
                return
            }
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                invokeWithJson(evaluateJS, permissionStatus)
            }, 1000L) // 1-second delay
        } catch (_: Exception) {
        }
    }

    /**
     * Places the compact text of JSONObject.toString between two fixed strings and passes the
     * result to the callback. For example, a JSON of {"k":true} becomes prefix + {"k":true} +
     * suffix. Exceptions thrown by the callback are swallowed.
     */
    fun invokeWithJson(function: (String) -> Unit, json: JSONObject) {
        try {
            val fns = "${w6.a("", 3)}$json${w6.a("", 5)}"
            function(fns)
        } catch (_: Exception) {
        }
    }

    /**
     * checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, and only the
     * first gives true. The same pattern serves the two checks below.
     */
    fun isLocationPermissionGranted(context: Context): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            context,
            w6.a("", -3)
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    fun isContactsPermissionGranted (context: Context): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            context,
            d1.a(117, "")
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    fun isCameraPermissionGranted(context: Context): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            context,
            w6.a("", 4)
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true as soon as the first provider is enabled and otherwise reports the second. The
     * cast assumes the service name yields a LocationManager, and anything else throws
     * ClassCastException.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(w6.a("", 6)) as LocationManager
        if (locationManager.isProviderEnabled(w6.a("", 6))) {
            return true
        }
        return locationManager.isProviderEnabled(w6.a("", 173))
    }

    /**
     * A null context gives false. activeNetwork is null when there is no default network, and
     * getNetworkCapabilities then returns null, which also gives false. Any one of the seven
     * transports listed gives true. An active network that has none of them gives false.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager =
            context.getSystemService(w6.a("", 20)) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> {
                    return true
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Shows an AlertDialog with a short message.
     *
     * @param activity The Activity used to build the AlertDialog.
     * @param message The text displayed in the AlertDialog.
     */
    fun postAlertDialog(activity: Activity, title: String, message: String, positiveButton: String) {
        // The arguments are reordered to match showAlertDialog's (text, title) order. Posting to
        // the main looper lets callers on any thread use this method.
        val handler = Handler(Looper.getMainLooper())
        handler.post { showAlertDialog(activity, message, title, positiveButton) }
    }

    /**
     * The message is always set, and the title only when non-empty. The single positive button
     * closes the dialog through AlertDialog's click handling.
     */
    fun showAlertDialog(activity: Activity, text: String, title: String, positiveButton: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setMessage(text)
        if (title.isNotEmpty()) {
            alertDialogBuilder.setTitle(title)
        }
        alertDialogBuilder.setPositiveButton(positiveButton) { dialog, which ->
            onDismissDialogClicked(alertDialogBuilder,dialog, which)
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
