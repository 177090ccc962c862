package com.pridalia.dps.mobile.sdk.bridge.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pridalia.dps.mobile.sdk.BridgeHandler
import com.pridalia.dps.mobile.sdk.BridgeEventListener
import com.pridalia.dps.mobile.sdk.ListenerRegistry
import com.pridalia.dps.mobile.sdk.AppSettings
import com.pridalia.dps.mobile.sdk.DateTimeHelper
import com.pridalia.dps.mobile.sdk.FragmentBridgeBinding
import com.pridalia.dps.mobile.sdk.PermissionHelper
import com.pridalia.dps.mobile.sdk.SessionState
import com.pridalia.dps.mobile.sdk.StringDecoder
import com.pridalia.dps.mobile.sdk.StringUnscrambler
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * ## BridgeFragment
 *
 * A fragment that hosts the WebView for the bridge web application.
 *
 * This fragment can be embedded directly in an activity layout or used
 * as a dialog fragment for popup display.
 *
 * ### Lifecycle
 * 1. `onCreateView` inflates the binding and returns the root view
 * 2. `onViewCreated` configures the WebView, loads the web app, and sets up JS bridge
 * 3. `onStart` styles the dialog window (if popup) and registers the event listener
 * 4. `onStop` removes the event listener
 */
open class BridgeFragment : DialogFragment {

    /** Start time in milliseconds. */
    private var startTime: Long = 0

    /** Done time in milliseconds. */
    private var doneTime: Long = 0

    /** Formatted start time string. */
    private var sTime: String = ""

    /** Shared preferences. */
    private var sharedPreferences: SharedPreferences? = null

    /** The host activity. */
    var bridgeActivity: Activity? = null

    /**
     * Default constructor required for [DialogFragment] instantiation.
     */
    constructor()

    /**
     * Creates a BridgeFragment with the specified configuration.
     *
     * @param activity  The host activity
     * @param config    Bridge configuration
     * @param popupView `true` for popup display, `false` for embedded display
     */
    constructor(activity: Activity, config: BridgeConfig, popupView: Boolean) {
        this.bridgeActivity = activity
        this.config = config
        this.popupView = popupView
    }

    /** Whether this fragment is displayed as a popup dialog. */
    private var popupView: Boolean = false

    /** The bridge configuration. */
    lateinit var config: BridgeConfig

    private fun isClass(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /** View binding for the fragment layout. */
    var binding: FragmentBridgeBinding? = null

    /**
     * Encodes a Bitmap to a Base64 string.
     *
     * @param bm The Bitmap to encode
     * @return Base64-encoded string
     */
    fun encodeImage(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b: ByteArray = baos.toByteArray()
        val encImage: String = Base64.encodeToString(b, Base64.NO_WRAP)
        return encImage
    }

    /**
     * Retrieves a Bitmap from a content URI.
     *
     * Handles API level differences for content resolution:
     * - API < 29: uses deprecated [MediaStore.Images.Media.getBitmap]
     * - API >= 29: uses [ImageDecoder] (preferred API)
     *
     * @param data Content URI of the image
     * @return Decoded [Bitmap]
     * @throws IOException If I/O error occurs
     */
    @Throws(IOException::class)
    fun getBitmapFromUri(data: Uri): Bitmap {
        val bitmap: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.getBitmap(bridgeActivity?.contentResolver, data)
        } else {
            val source = ImageDecoder.createSource(bridgeActivity?.contentResolver!!, data)
            ImageDecoder.decodeBitmap(source)
        }
        return bitmap
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentBridgeBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onStart() {
        super.onStart()
        if (popupView) {
            val currentOrientation = bridgeActivity!!.resources.configuration.orientation
            dialog?.apply {
                window?.let { window ->
                    val displayMetrics = resources.displayMetrics
                    val params = window.attributes
                    params.width = displayMetrics.widthPixels
                    // Set MaxWidth for WebView.
                    SessionState.accessor.setMaxWidth(displayMetrics.widthPixels)
                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        params.height = (displayMetrics.heightPixels * .95).toInt() // 95 percent height of screen.
                        // Set MaxHeight for WebView.
                        SessionState.accessor.setMaxHeight((displayMetrics.heightPixels * .95).toInt())
                    } else {
                        params.height = displayMetrics.heightPixels
                        SessionState.accessor.setMaxHeight(displayMetrics.heightPixels)
                    }
                    window.attributes = params
                }
            }
            isCancelable = true
        }
        ListenerRegistry.addListener(listener)
    }

    override fun onStop() {
        super.onStop()
        //Remove the event listener
        ListenerRegistry.removeListener(listener)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sTime = DateTimeHelper.formatCurrentTime()
        if (bridgeActivity == null)
            return
        binding?.webView?.let { webView ->
            val jsEvaluator: (String) -> Unit = { js ->
                binding?.webView!!.evaluateJavascript(js, null)
            }
            // Register the JavaScript evaluator
            SessionState.accessor.setEvaluateJs(jsEvaluator)

            val backgroundColor = Color.parseColor(config.bgColor)
            binding?.webView!!.setBackgroundColor(backgroundColor)
            //Shared preferences
            sharedPreferences = bridgeActivity?.getSharedPreferences(StringDecoder.a(6, ""), Context.MODE_PRIVATE)

            webView.apply {
                this.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    // Store the WebView's size on each layout change.
                    SessionState.accessor.setMaxWidth(binding?.webView!!.width)
                    SessionState.accessor.setMaxHeight(binding?.webView!!.height)
                }

                // Show the progress bar while the page loads
                binding?.progressBar?.let { progressBarView ->
                    //Set Loader color
                    val progressColor = Color.parseColor(config.loaderColor)
                    binding?.progressBar!!.indeterminateTintList = ColorStateList.valueOf(progressColor)
                    binding?.progressBar!!.visibility = View.VISIBLE
                }
                //Enable javascript
                settings.javaScriptEnabled = true
                //Scale the content
                settings.builtInZoomControls = true
                settings.setSupportZoom(true)
                settings.displayZoomControls = false
                //Prevent caching content
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                //Add the java interface so that we can communicate with the webpage
                addJavascriptInterface(
                    BridgeHandler(bridgeActivity, this@BridgeFragment, jsEvaluator),
                    StringDecoder.a(35, ""))

                //Chrome client
                webChromeClient = WebChromeClientImpl()

                //Web client
                webViewClient = WebViewClientImpl(webView, this@BridgeFragment)
                if (PermissionHelper.isNetworkAvailable(this@BridgeFragment.bridgeActivity?.applicationContext)) {
                    // When online this block will execute
                    Handler(Looper.getMainLooper()).post {
                        webView.post {
                            // To access WebView related methods post it on main thread.
                            if (isClass(StringUnscrambler.a("", -11))) {
                                val url = { ("${this@BridgeFragment.config.url}${StringDecoder.a(3599, "")}${SessionState.accessor.getLabel()}${StringDecoder.a(55, "")}${SessionState.accessor.getMaxHeight()}").trim() }
                                try {
                                    if (WebViewFeature.isFeatureSupported(StringUnscrambler.a("", 5))) {
                                        bridgeActivity?.let {
                                            WebViewCompat.startSafeBrowsing(
                                                it.applicationContext,
                                            ) { _ ->
                                                // The page loads whether or not safe browsing could start.
                                                webView.loadUrl(url())
                                            }
                                        }
                                    } else {
                                        webView.loadUrl(url())
                                    }
                                }catch(e: Exception) {
                                    webView.loadUrl(url())
                                }
                            } else {
                                webView.loadUrl(("${this@BridgeFragment.config.url}${StringUnscrambler.a("", 100)}${SessionState.accessor.getLabel()}${StringUnscrambler.a("", 125)}${SessionState.accessor.getMaxHeight()}").trim() )
                            }
                        }
                        // Get current time in Milliseconds
                        startTime = System.currentTimeMillis()
                    }
                } else {
                    PermissionHelper.postAlertDialog(requireActivity(), "", StringDecoder.a(80, ""), StringDecoder.a(64, ""))
                }
            }
        } ?: run {
            setThreshold(StringDecoder.a(-7, ""))
            setThreshold(StringDecoder.a(6, ""))
            setThreshold(StringDecoder.a(20, ""))
            setThreshold(StringDecoder.a(4, ""))
        }
    }

    //Chrome client
    private inner class WebChromeClientImpl : WebChromeClient() {

    }

    //Web client
    private inner class WebViewClientImpl(webView: WebView, fragment: BridgeFragment) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            binding?.progressBar?.visibility = View.GONE
        }

    }

    fun setThreshold(thresholdType: String) {
        if (AppSettings.readSetting(requireContext(), thresholdType).isNotEmpty()) {
            AppSettings.saveSetting(
                thresholdType,
                StringUnscrambler.a("", 24),
                requireContext(),
            )
        }
    }

    fun getSTime(): String {
        return sTime
    }

    fun getDoneTime(): Long {
        return doneTime
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun setSTime(sTime: String) {
        this.sTime = sTime
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun setDoneTime(doneTime: Long) {
        this.doneTime = doneTime
    }

    private val listener: Listener = Listener()
    inner class Listener : BridgeEventListener{
        override fun onEvent() {
        }
    }
}
