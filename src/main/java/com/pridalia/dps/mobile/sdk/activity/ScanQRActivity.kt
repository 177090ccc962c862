package com.pridalia.dps.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.pridalia.dps.mobile.sdk.CodeFormat
import com.pridalia.dps.mobile.sdk.FormatDecoderFactory
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.ScanPoint
import com.pridalia.dps.mobile.sdk.ScanQrBinding
import com.pridalia.dps.mobile.sdk.ScanResult
import com.pridalia.dps.mobile.sdk.ScanResultCallback
import com.pridalia.dps.mobile.sdk.StringDecoder
import com.pridalia.dps.mobile.sdk.StringUnscrambler

class ScanQRActivity : AppCompatActivity() {
    var torchOn: Boolean = false
    lateinit var binding: ScanQrBinding

    val barcodeCallback =
        object : ScanResultCallback {
            override fun onResult(result: ScanResult) {
                finishWithResult(-1, result.text)
            }

            override fun onResultPoints(resultPoints: MutableList<out ScanPoint>) {
                // Result points are not used
            }
        }

    fun finishWithResult(
        result: Int,
        contact: String,
    ) {
        val returnIntent: Intent =
            Intent().apply {
                if (contact.isNotEmpty()) {
                    putExtra(StringDecoder.a(99, ""), contact)
                }
            }
        setResult(result, returnIntent)
        finish()
    }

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
            binding.scannerView.d()
        } else {
            torchOn = true
            binding.scannerView.e()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutInflater: LayoutInflater = layoutInflater
        binding = ScanQrBinding.inflate(layoutInflater)
        val root: ConstraintLayout = binding.root
        this.setContentView(root)
        if (isClassAvailable(StringDecoder.a(207, ""))) {
            enableEdgeToEdge()
        }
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

        val acceptedCodeTypes: List<CodeFormat?> = listOf(CodeFormat.QR_CODE)
        val factory = FormatDecoderFactory(acceptedCodeTypes)
        binding.scannerView.barcodeView
            .setDecoderFactory(factory)
        binding.scannerView.a(intent)

        binding.scannerView.setStatusText(
            "",
        )

        // Setup Click Listener for Callback
        binding.scannerView.a(barcodeCallback)

        // Setup Torch if feature available
        if (!hasCameraFeature()) {
            binding.btnTorch.visibility = View.GONE
        }
        binding.btnTorch.setOnClickListener {
            toggleTorch()
        }

        binding.rotateCamera.setOnClickListener {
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
            binding.scannerView.b()
            if (intent.getIntExtra(StringDecoder.a(5, ""), -1) > 0) {
                intent.putExtra(StringDecoder.a(2255, ""), -1)
            } else {
                intent.putExtra(StringDecoder.a(62, ""), 1)
            }

            binding.scannerView.a(intent)
            binding.scannerView.c()
        }

        binding.btnCancel.setOnClickListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        binding.scannerView.b()
    }

    override fun onResume() {
        super.onResume()
        binding.scannerView.c()
    }

    companion object
}
