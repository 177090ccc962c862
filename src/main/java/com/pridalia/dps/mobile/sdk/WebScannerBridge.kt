package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * Bridge object exposed to the WebView. The web page calls these methods
 * to trigger camera / gallery scanning flows on the native side.
 *
 * @param fragment    The [BridgeFragment] that hosts the WebView.
 * @param evaluateJS  Callback that receives the script carrying a JSON result.
 */
class WebScannerBridge(
    private val fragment: BridgeFragment,
    private val evaluateJS: (script: String) -> Unit,
) : QrCodeBridge {

    private var lastEventStamp: String = ""

    // -- Camera permission launcher (prompts the user for permission) --
    private val cameraPermissionLauncher =
        fragment.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted: Boolean ->
            onPermissionResult(granted)
        }

    // -- Launcher used when the permission is requested again; its result re-checks the permission --
    private val settingsLauncher =
        fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result: ActivityResult ->
            onGrantManually(result)
        }

    // -- Scanner activity launcher (opens the embedded ScanQRActivity) --
    private val scannerLauncher =
        fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result: ActivityResult ->
            onScannerReturned(result)
        }

    // -- Photo picker launcher (opens the system picker to select an image) --
    private val photoPickerLauncher =
        fragment.registerForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri: Uri? ->
            onPhotoPicked(uri)
        }

    // ----------------------------------------------------------------
    //  JS-exposed methods (called by the web page)
    // ----------------------------------------------------------------

    /**
     * Called from the web page to scan a QR code with the camera.
     * Launches the native scanner if permission is granted, otherwise requests it.
     */
    @JavascriptInterface
    override fun scanQRCode() {
        lastEventStamp = DateTimeHelper.formatCurrentTime()
        val ctx = fragment.requireContext()
        if (PermissionHelper.isCameraPermissionGranted(ctx)) {
            launchScanner()
        } else {
            val appData = fragment.config.appData
            if (appData.containsKey(StringDecoder.decode("", -42))) {
                val pd = appData[StringDecoder.decode("", 111)]
                PermissionHelper.postRationaleDialog(
                    fragment,
                    pd!![StringDecoder.decode("", 94)].toString(),
                    pd[StringDecoder.decode("", -13)].toString(),
                    StringDecoder.decode("", 427),
                    StringDecoder.decode("", 6),
                    4,
                    null,
                    cameraPermissionLauncher,
                )
            } else {
                PermissionHelper.postRationaleDialog(
                    fragment, "", "",
                    StringDecoder.decode("", 2773),
                    StringDecoder.decode("", 2),
                    4,
                    null,
                    cameraPermissionLauncher,
                )
            }
        }
    }

    /**
     * Called from the web page to pick a QR code image.
     * Opens the system photo picker so the user can choose an image to decode.
     */
    @JavascriptInterface
    override fun selectQRCodeFromPhotos() {
        lastEventStamp = DateTimeHelper.formatCurrentTime()
        photoPickerLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }

    // ----------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------

    /** Starts the embedded [ScanQRActivity] to open the device camera. */
    fun launchScanner() {
        val intent = Intent(fragment.requireActivity(), ScanQRActivity::class.java)
        scannerLauncher.launch(intent)
    }

    /**
     * Posts [jsonResult] back to the web page through [evaluateJS]
     * after a 1-second delay, if the fragment still has a view.
     */
    fun deliverResult(jsonResult: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (fragment.view != null) {
                try {
                    val js = buildString {
                        append(TextDecoder.decode(4, ""))
                        append(jsonResult)
                        append(TextDecoder.decode(44, ""))
                    }
                    evaluateJS(js)
                } catch (e: Exception) {
                    // Failures while pushing the result are ignored.
                }
            }
        }, 1000L)
    }

    companion object {
        // ----------------------------------------------------------------
        //  Callbacks (private, invoked by launchers)
        // ----------------------------------------------------------------

        /** Callback — result from the system permission dialog. */
        private fun WebScannerBridge.onPermissionResult(granted: Boolean) {
            if (granted) {
                fragment.setThreshold(TextDecoder.decode(-36, ""))
                launchScanner()
            } else {
                val ctx = fragment.requireContext()
                AnalyticsLogger.logEvent(
                    ctx, lastEventStamp, TextDecoder.decode(105, ""), false, false,
                    TextDecoder.decode(-41, ""),
                )
                deliverResult(
                    JSONObject().apply {
                        put(TextDecoder.decode(4, ""), TextDecoder.decode(201, ""))
                        put(TextDecoder.decode(-5, ""), "")
                    },
                )
                PermissionHelper.sendPermissionStatus(fragment, evaluateJS)
                PermissionHelper.onCameraPermissionDenied(
                    fragment,
                    103,
                    settingsLauncher,
                )
            }
        }

        /** Callback — result of the repeated permission request; re-checks the permission. */
        private fun WebScannerBridge.onGrantManually(result: ActivityResult) {
            val ctx = fragment.requireContext()
            if (PermissionHelper.isCameraPermissionGranted(ctx)) {
                launchScanner()
            } else {
                deliverResult(
                    JSONObject().apply {
                        put(StringDecoder.decode("", -24), StringDecoder.decode("", 178))
                        put(StringDecoder.decode("", 819), "")
                    },
                )
                PermissionHelper.sendPermissionStatus(fragment, evaluateJS)
                AnalyticsLogger.logEvent(
                    fragment.requireContext(), lastEventStamp, StringDecoder.decode("", 74), false, false,
                    StringDecoder.decode("", -13),
                )
            }
        }

        /** Callback — photo picked from gallery. */
        private fun WebScannerBridge.onPhotoPicked(uri: Uri?) {
            if (uri != null) {
                val task = BitmapCallbackTask(
                    uri,
                    fragment,
                    evaluateJS,
                    lastEventStamp,
                )
                Thread(task).start()
            }
        }

        /** Callback — result returned from [ScanQRActivity]. */
        private fun WebScannerBridge.onScannerReturned(result: ActivityResult) {
            val data: Intent? = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val scannedData = data.getStringExtra(StringDecoder.decode("", 9))
                if (!scannedData.isNullOrEmpty()) {
                    deliverResult(
                        JSONObject().apply {
                            put(StringDecoder.decode("", 891), StringDecoder.decode("", 5))
                            put(StringDecoder.decode("", 1665), scannedData)
                        },
                    )
                    PermissionHelper.sendPermissionStatus(fragment, evaluateJS)
                    val ctx = fragment.requireContext()
                    AnalyticsLogger.logEvent(
                        ctx, lastEventStamp, StringDecoder.decode("", 47), true, true,
                        StringDecoder.decode("", 4),
                    )
                } else {
                    deliverResult(
                        JSONObject().apply {
                            put(StringDecoder.decode("", 116), StringDecoder.decode("", 21))
                            put(StringDecoder.decode("", 43), "")
                        },
                    )
                    PermissionHelper.sendPermissionStatus(fragment, evaluateJS)
                    AnalyticsLogger.logEvent(
                        fragment.requireContext(), lastEventStamp, StringDecoder.decode("", 138), false, true,
                        StringDecoder.decode("", 483),
                    )
                }
            } else {
                AnalyticsLogger.logEvent(
                    fragment.requireContext(), lastEventStamp, StringDecoder.decode("", 2583), false, true,
                    StringDecoder.decode("", 120),
                )
            }
        }
    }
}
