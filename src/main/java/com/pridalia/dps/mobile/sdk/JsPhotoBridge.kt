/*
 * Lets page JavaScript request an image from the camera or the system photo picker, and returns it
 * to the page as a script call. takePhoto checks camera permission. If it is missing, it shows a
 * rationale dialog that feeds permissionLauncher. A refusal can route through settingsLauncher,
 * and both paths end in launchCamera. Decoded bitmaps pass through hostFragment.encodeImage into
 * postEvaluateDelayed, which runs evaluateJs on the main thread one second later. maxWidth and
 * maxHeight are shared state: each entry point sets them before launching, and the picker callback
 * reads them when it runs.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import kotlin.math.roundToInt

/**
 * JavaScript Photo Bridge
 */
class JsPhotoBridge(private val hostFragment: BridgeFragment, private val jsEvaluator: (String) -> Unit) : PhotoBridge {
    private var maxWidth: Int = 0
    private var maxHeight: Int = 0
    /**
     * AndroidX requires result launchers to be registered while the fragment is being created,
     * which is why all four are registered when the bridge is constructed.
     */
    private val cameraLauncher: ActivityResultLauncher<Intent> = hostFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? -> handleCameraResult(result!!) }
    private val permissionLauncher: ActivityResultLauncher<String> = hostFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { isGranted: Boolean -> handlePermissionResult(isGranted) }
    private val settingsLauncher: ActivityResultLauncher<Intent> = hostFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? -> handleSettingsResult(result!!) }
    private val photoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest> = hostFragment.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri: Uri? -> handlePickedImage(uri) }

    private fun launchCamera() {
        val intent = Intent(StringDecoder.decode(-26, ""))
        try {
            // launch can throw, for example when no activity handles the intent. In that case the
            // page gets the error payload instead of an image.
            cameraLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            postEvaluateDelayed(StringDecoder.decode(45, ""))
        }
    }

    private fun handleCameraResult(result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                try{
                    // The cast is non-null, so a missing extra throws here. The catch below turns
                    // that into the error payload.
                    val imageBitmap = result.data?.extras?.get(StringDecoder.decode(-80, "")) as Bitmap
                    if (InputValidator.hasBitmap(imageBitmap)) {
                        postEvaluateDelayed(hostFragment.encodeImage(imageBitmap))
                    }
                }catch (e : Exception){
                    postEvaluateDelayed(StringDecoder.decode(45, ""))
                }
            } else {
                // A cancelled or failed capture shows a dialog instead of notifying the page.
                PermissionHelper.postRationaleDialog(hostFragment, null, StringDecoder.decode(53,""), null, null, 1)
            }
    }

    @JavascriptInterface
    override fun takePhoto(maxWidth: Int, maxHeight: Int) {
        // The limits are stored because the image comes back later, in a launcher callback, not
        // from this call.
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight

        val context = hostFragment.requireContext()
        if (PermissionHelper.isCameraPermissionGranted(context)) {
            launchCamera()
        } else {
            // When app config supplies permission texts, the dialog shows them. Otherwise the
            // title and message are empty.
            if(StringUnscrambler.unscramble("", 172) in hostFragment.config.appData){
                val permissionTexts = hostFragment.config.appData[StringUnscrambler.unscramble("", 931)]!!
                PermissionHelper.postRationaleDialog(hostFragment,
                    permissionTexts[StringUnscrambler.unscramble("", 297)].toString(),
                    permissionTexts[StringUnscrambler.unscramble("", 141)].toString(),
                    StringUnscrambler.unscramble("", 67),
                    StringUnscrambler.unscramble("", 517),
                    4,
                    permissionLauncher = permissionLauncher
                )
            } else {
                PermissionHelper.postRationaleDialog(
                    hostFragment,
                    "",
                    "",
                    StringUnscrambler.unscramble("", -83),
                    StringUnscrambler.unscramble("", 92),
                    4,
                    permissionLauncher = permissionLauncher
                )
            }
        }
    }

    private fun handlePermissionResult(isGranted: Boolean) {
        if (isGranted) {
            hostFragment.setThreshold(StringDecoder.decode(3, ""))
            launchCamera()
        } else {
            // A refusal hands settingsLauncher to the helper so that returning from system
            // settings reaches handleSettingsResult.
            PermissionHelper.onCameraPermissionDenied(hostFragment, 106, settingsLauncher)
        }
    }

    private fun handleSettingsResult(result: ActivityResult) {
        val context = hostFragment.requireContext()
        // The result code is ignored, and permission is checked again. The camera opens only if
        // the user granted it in settings.
        if (PermissionHelper.isCameraPermissionGranted(context)) {
            launchCamera()
        }
    }

    @JavascriptInterface
    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun handlePickedImage(uri: Uri?) {
        var imageBitmap: Bitmap? = null
        // A null uri means nothing was picked, and the page is not notified.
        if (uri != null) {
            try{
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    imageBitmap = MediaStore.Images.Media.getBitmap(hostFragment.context?.contentResolver, uri)
                } else {
                    val source = hostFragment.context?.contentResolver?.let { ImageDecoder.createSource(it, uri) }
                    // The decoded bitmap is copied into a mutable ARGB_8888 bitmap, since
                    // ImageDecoder may return hardware-backed bitmaps whose pixels cannot be read
                    // directly.
                    imageBitmap = source?.let { ImageDecoder.decodeBitmap(it) }?.copy(Bitmap.Config.ARGB_8888, true)
                }
                // Fit within maxWidth x maxHeight, keeping the aspect ratio
                imageBitmap = imageBitmap?.let {
                    // The smaller ratio wins, so both sides fit. For example, 4000x3000 with
                    // limits 1000x1000 gives ratios 0.25 and 0.333, so scale is 0.25 and the
                    // result is 1000x750. Smaller images are enlarged: 500x400 gives scale 2.0, so
                    // 1000x800. A limit of 0 gives zero-sized output, which makes
                    // createScaledBitmap throw, and the error payload is sent instead.
                    val scale = minOf(maxWidth.toFloat() / it.width, maxHeight.toFloat() / it.height)
                    Bitmap.createScaledBitmap(it, (it.width * scale).roundToInt(), (it.height * scale).roundToInt(), false)
                }
                if (InputValidator.hasBitmap(imageBitmap)) {
                    postEvaluateDelayed(imageBitmap?.let { hostFragment.encodeImage(it) })
                }
            }catch (e: Exception){
                postEvaluateDelayed(StringUnscrambler.unscramble("",4))
                e.printStackTrace()
            }
        }
    }
    private fun postEvaluateDelayed(base64: String?){
        // The callback is posted to the main looper, so evaluation runs on the UI thread about
        // 1000 ms after the result arrives.
        Handler(Looper.getMainLooper()).postDelayed({
            evaluateJs(base64)
        }, 1000)
    }
    private fun evaluateJs(str: String?) {
        // If the fragment's view is gone, nothing is evaluated, and any exception thrown by
        // jsEvaluator is swallowed.
        if (hostFragment.view != null) {
            try {
                // The payload is wrapped between a fixed prefix and suffix. A null payload is
                // appended by StringBuilder as the text "null".
                jsEvaluator(StringBuilder().append(StringUnscrambler.unscramble("", 35)).append(str).append(StringUnscrambler.unscramble("", 4)).toString())
            } catch (_: Exception) {}
        }
    }
}
