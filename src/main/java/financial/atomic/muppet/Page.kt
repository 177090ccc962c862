/*
 * Wraps an Android WebView as a scriptable page. It installs its own WebView and Chrome clients,
 * runs JavaScript and gets results back through an exposed JS object, sends HTTP requests through
 * OkHttp on the IO dispatcher, and moves cookies between the browser's cookie manager and ktor
 * Cookie values. Methods that touch the view switch to Dispatchers.Main first. initialize turns on
 * JavaScript and DOM storage and exposes the JS object, and goto waits on _initialized before it
 * loads anything.
 */
package financial.atomic.muppet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Base64
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebView
import financial.atomic.muppet.http.Response
import financial.atomic.muppet.impl.Page.Event
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.parseClientCookiesHeader
import io.ktor.http.renderSetCookieHeader
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Page(browser: financial.atomic.muppet.inter.Browser<WebView>, webView: WebView): financial.atomic.muppet.impl.Page<WebView>(browser, webView), financial.atomic.muppet.inter.Page<WebView> {

    /**
     * Each addUserScript call appends to this list, and duplicates are kept.
     */
    private val userScripts = ArrayList<String>()
    /**
     * Shared base client. _request derives a client per call with newBuilder, so the network
     * interceptor and connection pool are reused while followRedirects changes per request.
     */
    val client: OkHttpClient = OkHttpClient.Builder().addNetworkInterceptor(NetworkInterceptor()).build()

    init {
        // Routes this view's navigation and chrome callbacks to handlers that hold this page.
        webView.webViewClient = PageWebViewClient(this)
        webView.webChromeClient = PageWebChromeClient(this)
    }

    /**
     * Blocks on execute, so it must run off the main thread; request wraps it in Dispatchers.IO.
     * An empty method becomes GET and any method is uppercased, so "post" is sent as "POST". Null
     * or empty data sends no body.
     */
    private fun _request(method: String, url: String, data: String?, headers: Map<String, String>?, followRedirects: Boolean): okhttp3.Response {
        val builder = Request.Builder().url(url)
            .method(
                (if (method.isEmpty()) "GET" else method).uppercase(),
                if (data.isNullOrEmpty()) null else data.toRequestBody()
            )
        headers?.forEach { (key, value) ->
            if (!key.equals("Accept-Encoding", ignoreCase = true)) {
                builder.addHeader(key, value)
            }
        }
        val request = builder.build()
        return client.newBuilder().followRedirects(followRedirects).build().newCall(request).execute()
    }

    /**
     * The cast throws ClassCastException if the page was built with a browser that is not this
     * package's Browser.
     */
    fun browser(): Browser = super.browser as Browser

    /**
     * Handles external urls with the components in Android
     */
    private fun shouldOverrideUrlLoading(uri: Uri): Boolean {
        // The three checks are independent. A url that fails handlesUrl and also starts with
        // "mailto" both launches OpenUrlOutside and starts the ACTION_VIEW activity. A true result
        // means the view should not load the url itself.
        var overriden = false
        if (!this.handlesUrl(uri.toString())) {
            _scope.launch(block = OpenUrlOutside(this, uri))
            overriden = true
        }
        if (uri.toString().startsWith("mailto")) {
            overriden = true
            this.view().context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        if (uri.toString().startsWith("tel")) {
            overriden = true
            this.view().context.startActivity(Intent(Intent.ACTION_DIAL, uri))
        }

        return overriden
    }

    /**
     * Sets up the JSObject to allow for communication from js back to android
     */
    suspend fun setupJSObject() {
        // An object added with addJavascriptInterface only appears in JavaScript after the next
        // page load, so the started handler is registered as well.
        this.exposeObject(this._jsObjectName, JsObject(this))
        this.on(Event.started, false, SetupJSObjectHandler(this))
    }

    /**
     * Add an event listener to an object in js
     */
    suspend fun addEventListener(target: String, type: String, handler: suspend (Emitter.Event<Any>) -> Unit) {
        // The Kotlin handler is registered before the page listener is installed, so no forwarded
        // event can arrive without it. The page listener sends e.type and e.detail to the exposed
        // object's event method.
        this.on(type, handler)
        val utils = "$target.addEventListener('$type', (e) => $_jsObjectName.event(e.type, e.detail))"
        this.evaluate(utils).await()
    }

    override fun view(): WebView {
        return this._wv
    }

    /**
     * Runs on Main because evaluateJavascript requires the UI thread. It returns a deferred that
     * is still pending; callers await it.
     */
    override suspend fun evaluate(js: String): Deferred<String> {
        return withContext(Dispatchers.Main) {
            val deferred = CompletableDeferred<String>()
            // The deferred's hash is the key that the page passes back to result, which is how the
            // matching entry in _deferrables is found.
            val hash = deferred.hashCode()
            _deferrables[hash] = deferred

            // The async wrapper makes promise-returning expressions resolve before reporting.
            // Results and errors are both sent through JSON.stringify; for example "1+1" reports
            // "2".
            val script = """(async () => { return ($js) })()
                .then(result => $_jsObjectName.result($hash, JSON.stringify(result)))
                .catch(e => { $_jsObjectName.result($hash, JSON.stringify(e)); throw e })
            """.trimIndent()
            this@Page.view().evaluateJavascript(script) { }
            deferred
        }
    }

    override suspend fun request(method: String, url: String, data: String?, headers: Map<String, String>?, followRedirects: Boolean): Response {
        return withContext(Dispatchers.IO) {
            // use closes the response after the body is read. toMap on the header pairs keeps only
            // the last value of a repeated name such as Set-Cookie.
            _request(method, url, data, headers, followRedirects).use { response ->
                Response(response.code, response.headers.toMap(), response.body.string())
            }
        }
    }

    suspend fun request(method: String, url: String, data: String?): Response {
        return this.request(method, url, data, null)
    }

    override suspend fun setCookie(cookie: Cookie) {
        val domain = cookie.domain?.substringBeforeLast(':')
        this.setCookie("${if (cookie.secure) "https" else "http"}://${cookie.domain}${cookie.path ?: ""}",
            renderSetCookieHeader(cookie.copy(domain = domain))
        )
    }

    override fun evaluate(js: String, handler: (String) -> Unit) {
        // Callback form of evaluate: it awaits on _scope and then calls handler on Main.
        _scope.launch {
            val result = this@Page.evaluate(js).await()
            withContext(Dispatchers.Main) {
                handler(result)
            }
        }
    }

    suspend fun request(method: String, url: String, headers: Map<String, String>?): Response {
        return this.request(method, url, null, headers)
    }

    suspend fun setCookie(url: String, cookie: String) {
        withContext(Dispatchers.Main) {
            val manager = this@Page.browser().cookieManager()
            // Suspends until the cookie manager's completion callback fires, so the cookie is
            // stored before this returns.
            suspendCoroutine<Unit> { continuation ->
                manager.setCookie(url, cookie) { continuation.resume(Unit) }
            }
        }
    }

    suspend fun request(method: String, url: String, data: JSONObject, headers: Map<String, String>?): Response {
        return this.request(method, url, data.toString(), headers)
    }

    suspend fun cookie(forUrl: String? = null): String {
        // Falls back to the page's current url. If that is also null, or the manager has no
        // cookies for the url, the result is "".
        val url = forUrl ?: this.url() ?: return ""
        return this.browser().cookieManager().getCookie(url) ?: ""
    }

    override suspend fun addUserScript(script: String) {
        this.userScripts.add(script)
    }

    suspend fun bringToFront() = withContext(Dispatchers.Main) {
        // Focus is requested after the view is raised so that the visible view receives input.
        this@Page.view().bringToFront()
        this@Page.view().requestFocus()
    }

    suspend fun clear() {
        withContext(Dispatchers.Main) {
            // true also deletes the cache's disk files, not only memory.
            this@Page.view().clearCache(true)
            this@Page.view().clearFormData()
            this@Page.view().clearHistory()
        }
    }

    suspend fun clearAllCookies(): Boolean {
        return this.browser().clearAllCookies()
    }

    suspend fun clearHistory() {
        withContext(Dispatchers.Main) {
            this@Page.view().clearHistory()
        }
    }

    suspend fun content(): String {
        // Goes through evaluate, so the markup comes back through the JSON.stringify wrapping
        // rather than as raw text.
        return this.evaluate("document.documentElement?.outerHTML || ''").await() ?: ""
    }

    override suspend fun cookies(forUrl: String?): List<Cookie> {
        return URL(forUrl ?: this.url() ?: return listOf()).let { url ->
            parseClientCookiesHeader(this.cookie(forUrl)).map { (name, value) ->
                Cookie(name, value, CookieEncoding.RAW, path = url.path, domain = url.host)
            }
        }
    }

    suspend fun exposeObject(name: String, obj: Any) {
        withContext(Dispatchers.Main) {
            this@Page.view().addJavascriptInterface(obj, name)
        }
    }

    suspend fun goBack() {
        withContext(Dispatchers.Main) {
            if (this@Page.view().canGoBack()) {
                this@Page.view().goBack()
            }
        }
    }

    suspend fun goForward() {
        withContext(Dispatchers.Main) {
            if (this@Page.view().canGoForward()) {
                this@Page.view().goForward()
            }
        }
    }

    override suspend fun goto(
        urlToLoad: String,
        headers: Map<String, String>?,
        timeoutMillis: Long
    ): Deferred<Boolean> {
        return withContext(Dispatchers.Main) {
            // Loads wait until initialization has completed.
            this@Page._initialized.await()

            val deferred = CompletableDeferred<Boolean>()

            // Urls the page does not handle are not loaded in the view
            if (!this@Page.handlesUrl(urlToLoad)) {
                // The deferred completes with false at once and the view keeps its current page.
                this@Page._scope.launch(block = GotoFallback(this@Page, urlToLoad))
                deferred.complete(false)
            } else {
                // The finished listener is registered before loadUrl so a fast load cannot be
                // missed. The timeout races it, and a second complete on a CompletableDeferred
                // does nothing, so the first to finish decides the result.
                once(Event.finished, GotoFinished(deferred))
                _scope.launch(block = GotoTimeout(timeoutMillis, deferred))
                this@Page.view().loadUrl(urlToLoad, headers)
            }

            deferred
        }
    }

    override suspend fun hide(slide: Boolean) {
        withContext(Dispatchers.Main) {
            val view = this@Page.view()
            if (!slide) {
                // Without animation the view jumps one width to the right, off screen when its
                // left edge is at 0.
                view.x = view.width.toFloat()
                return@withContext
            }

            val animation = view.animate()
            animation.duration = 250
            animation.interpolator = AccelerateDecelerateInterpolator()
            animation.translationX(view.width.toFloat())
            // Suspends until AnimationEndListener resumes, so hide returns only after the 250 ms
            // slide ends.
            suspendCoroutine<Unit> { continuation ->
                animation.setListener(AnimationEndListener(animation, continuation))
                animation.start()
            }
        }
    }

    override suspend fun initialize() {
        setJavaScriptEnabled(true)
        setDomStorageEnabled(true)

        // The JS object must be exposed before any evaluate call, because results return through
        // it.
        this.setupJSObject()

        view().settings.javaScriptCanOpenWindowsAutomatically = true
        view().settings.setSupportMultipleWindows(true)
    }

    suspend fun isJavaScriptEnabled() = withContext(Dispatchers.Main) {
        this@Page.view().settings.javaScriptEnabled
    }

    override suspend fun progress(): Int {
        return withContext(Dispatchers.Main) {
            this@Page.view().progress
        }
    }

    override suspend fun screenshot(width: Int, height: Int, quality: Double): String {
        return withContext(Dispatchers.Main) {
            val byteOutputStream = ByteArrayOutputStream()
            val picture = this@Page.view().capturePicture()

            // A width or height of 0 or less falls back to the page picture's own size. A smaller
            // size crops from the top-left, and a larger one leaves undrawn area.
            val _width = if (width <= 0) picture.width else width
            val _height = if (height <= 0) picture.height else height
            val bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888)
            picture.draw(Canvas(bitmap))
            // quality is a 0–1 fraction scaled to the JPEG 0–100 range; 0.8 becomes 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, (quality * 100).toInt(), byteOutputStream)

            // NO_WRAP keeps the Base64 result on one line.
            return@withContext Base64.encodeToString(byteOutputStream.toByteArray(), Base64.NO_WRAP)
        }
    }

    suspend fun setAcceptThirdPartyCookies(accept: Boolean): Page {
        return withContext(Dispatchers.Main) {
            this@Page.browser().cookieManager().setAcceptThirdPartyCookies(this@Page.view(), accept)
            // Returns the page so calls can be chained.
            this@Page
        }
    }

    suspend fun setContent(html: String) {
        // Base64 encoding stops loadData from reading characters such as '#' and '%' as URL
        // syntax.
        val base64Html = Base64.encodeToString(html.toByteArray(charset = Charsets.UTF_8), Base64.NO_WRAP)
        withContext(Dispatchers.Main) {
            this@Page.view().loadData(base64Html, "text/html", "base64")
        }
    }

    suspend fun setDomStorageEnabled(enabled: Boolean) {
        withContext(Dispatchers.Main) {
            this@Page.view().settings.domStorageEnabled = enabled
        }
    }

    suspend fun setJavaScriptEnabled(enabled: Boolean) {
        withContext(Dispatchers.Main) {
            this@Page.view().settings.javaScriptEnabled = enabled
        }
    }

    override suspend fun setUserAgent(agent: String) {
        withContext(Dispatchers.Main) {
            this@Page.view().settings.userAgentString = agent
        }
    }

    override suspend fun show(slide: Boolean) {
        withContext(Dispatchers.Main) {
            val view = this@Page.view()
            if (!slide) {
                // Without a slide, the view is placed at x 0 and made fully opaque at once.
                view.x = 0f
                view.alpha = 1f
                this@Page.bringToFront()
                return@withContext
            }

            // Starts one width to the right so the slide moves in from the edge, then fades to
            // full alpha over 500 ms.
            view.x = view.width.toFloat()
            val animation = view.animate()
            this@Page.bringToFront()
            animation.duration = 500
            animation.interpolator = AccelerateDecelerateInterpolator()
            animation.translationX(0f)
            animation.alpha(1.0f)
            // Returns only after the animation-end callback resumes the coroutine.
            suspendCoroutine<Unit> { continuation ->
                animation.setListener(AnimationEndListener(animation, continuation))
                animation.start()
            }
        }
    }

    override suspend fun url(): String? {
        return withContext(Dispatchers.Main) {
            // Null until the view has loaded something.
            this@Page.view().url
        }
    }

    override suspend fun userAgent(): String {
        return withContext(Dispatchers.Main) {
            this@Page.view().settings.userAgentString
        }
    }
}
