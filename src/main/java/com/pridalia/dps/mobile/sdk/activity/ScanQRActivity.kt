/*
 * Shows a full-screen camera scanner that decodes one QR code and hands its text back to the
 * calling activity. onCreate inflates the binding, moves the cancel and rotate buttons clear of
 * the system bars, limits decoding to QR codes and starts a single decode. The decode callback
 * ends the activity through finishWithResult. The torch and rotate buttons act on the same scanner
 * view, and onPause and onResume pause and resume it with the activity.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.pridalia.dps.mobile.sdk.R
import com.google.zxing.ResultPoint
import com.pridalia.dps.mobile.sdk.ScanQrBinding
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeCallback
import com.pridalia.dps.mobile.sdk.StringDecoder
import com.pridalia.dps.mobile.sdk.StringUnscrambler

class ScanQRActivity : AppCompatActivity() {
    /**
     * Torch state is kept here and only flipped by toggleTorch; onCreate resets it to false, so
     * the first tap turns the torch on.
     */
    var torchOn: Boolean = false
    /**
     * Set in onCreate; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ScanQrBinding

    val barcodeCallback =
        object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // decodeSingle delivers only the first decoded code, so the activity finishes on
                // that result.
                finishWithResult(RESULT_OK, result.text)
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
                // Result points are not used
            }
        }

    fun finishWithResult(
        result: Int,
        text: String,
    ) {
        // The text goes in as an extra only when non-empty, so an empty scan returns RESULT_OK
        // with no extra at all.
        val returnIntent: Intent =
            Intent().apply {
                if (text.isNotEmpty()) {
                    putExtra(StringDecoder.a(99, ""), text)
                }
            }
        setResult(result, returnIntent)
        finish()
    }

    /**
     * Returns false only on ClassNotFoundException; other loading errors propagate. Class.forName
     * also initializes the class when it loads.
     */
    fun isClassAvailable(className: String): Boolean =
        try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    fun hasCameraFeature(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(
            StringUnscrambler.a(
                "",
                31,
            ),
        )
    }

    // Toggle flashlight onClick
    fun toggleTorch() {
        if (torchOn) {
            torchOn = false
            binding.scannerView.setTorchOff()
        } else {
            torchOn = true
            binding.scannerView.setTorchOn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScanQrBinding.inflate(layoutInflater)
        this.setContentView(binding.root)
        // Edge-to-edge is turned on only when the class named by StringDecoder.a(207, "") can be
        // loaded.
        if (isClassAvailable(StringDecoder.a(207, ""))) {
            enableEdgeToEdge()
        }
        // All four cancel-button margins follow the system-bar insets, with 5 extra pixels at the
        // bottom. For example, a 48 px navigation bar gives a bottomMargin of 53.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.btn_cancel)) { v, insets ->
            val systemBarInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val marginParam: ViewGroup.MarginLayoutParams =
                v.layoutParams as ViewGroup.MarginLayoutParams
            marginParam.apply {
                this.leftMargin = systemBarInsets.left
                this.bottomMargin = systemBarInsets.bottom + 5
                this.rightMargin = systemBarInsets.right
                this.topMargin = systemBarInsets.top
            }
            v.layoutParams = marginParam

            // Return CONSUMED if you don't want want the window insets to keep being
            // passed down to descendant views.
            WindowInsetsCompat.CONSUMED
        }
        // Only the right margin changes, to the right inset plus 10; the other margins keep their
        // layout values.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rotate_camera)) { v, insets ->
            val systemBarInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val marginParam: ViewGroup.MarginLayoutParams =
                v.layoutParams as ViewGroup.MarginLayoutParams
            marginParam.apply {
                this.rightMargin = systemBarInsets.right + 10
            }
            v.layoutParams = marginParam

            // Return CONSUMED if you don't want want the window insets to keep being
            // passed down to descendant views.
            WindowInsetsCompat.CONSUMED
        }

        torchOn = false

        // With QR_CODE as the only format, other barcode types are never reported.
        val acceptedCodeTypes: List<BarcodeFormat?> = listOf(BarcodeFormat.QR_CODE)
        val factory = DefaultDecoderFactory(acceptedCodeTypes)
        binding.scannerView.barcodeView
            .setDecoderFactory(factory)
        // The scanner reads its settings from the launching intent, which is why the rotate
        // handler edits intent extras and then calls this again.
        binding.scannerView.initializeFromIntent(intent)

        binding.scannerView.setStatusText(
            "",
        )

        // Setup Click Listener for Callback
        binding.scannerView.decodeSingle(barcodeCallback)

        // Setup Torch if feature available
        if (!hasCameraFeature()) {
            // Without the feature named by StringUnscrambler.a, the torch button is removed from
            // the layout, so its click listener cannot fire.
            binding.btnTorch.visibility = View.GONE
        }
        binding.btnTorch.setOnClickListener {
            toggleTorch()
        }

        binding.rotateCamera.setOnClickListener {
            // A purely visual half-turn of the button around its own centre, lasting 500 ms.
            val rotateAnimation =
                RotateAnimation(
                    0f,
                    180f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                )
            rotateAnimation.apply {
                duration = 500
                interpolator = LinearInterpolator()
            }
            binding.rotateCamera.startAnimation(rotateAnimation)
            // The scanner is paused before it re-reads the intent and resumed afterwards, so the
            // changed extras take effect.
            binding.scannerView.pause()
            // A missing extra reads as -1, which is not positive, so the else branch runs.
            if (intent.getIntExtra(StringDecoder.a(5, ""), -1) > 0) {
                intent.putExtra(StringDecoder.a(2255, ""), -1)
            } else {
                intent.putExtra(StringDecoder.a(62, ""), 1)
            }

            binding.scannerView.initializeFromIntent(intent)
            binding.scannerView.resume()
        }

        binding.btnCancel.setOnClickListener {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the activity is not in the foreground.
        binding.scannerView.pause()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the camera preview and decoding when the activity comes back to the foreground.
        binding.scannerView.resume()
    }

    companion object
}
