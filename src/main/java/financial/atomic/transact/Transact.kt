/*
 * Runs the Transact page in a WebView and passes its events to the host app. present gets
 * TransactService, either reused or bound, builds a Transact there and calls start on the main
 * scope. start creates the lateinit _transact on a muppet browser, so everything that touches
 * _transact must come after it. Page events reach the handlers set in setupEvents, and most of
 * them go to the host app as broadcasts held to its own package; dispatchEvent carries events the
 * other way, into the page as DOM events.
 */
package financial.atomic.transact

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import financial.atomic.bridge.JsBridge
import financial.atomic.encoding.b64Encode
import financial.atomic.muppet.Browser
import financial.atomic.muppet.Muppet
import financial.atomic.muppet.Page
import financial.atomic.storage.MessageRouter
import financial.atomic.storage.Storage
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.service.SharedState
import financial.atomic.transact.service.TransactService
import financial.atomic.webview.NavigableWebView
import financial.atomic.webview.TransactWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The Transact page and the events between it and the host app.
 */
class Transact(
    val context: Context,
    val _config: Config,
    val mode: Mode = Mode.DEFAULT
) {
    /**
     * Events by name; value is what the page sends and hears.
     */
    enum class Event(val value: String) {
        CLOSE("close"),
        FINISH("finish"),
        OPEN_URL("open-url"),
        DATA_REQUEST("data-request"),
        LAUNCH("launch"),
        TASK_STATUS_UPDATE("task-status-update"),
        AUTH_STATUS_UPDATE("auth-status-update"),
        INTERACTION("interaction"),
        AUTOMATION_HANDOFF("automation-handoff"),
        STORAGE_GET("storage-get"),
        STORAGE_PUT("storage-put"),
        STORAGE_RESPONSE("storage-response"),
        SHOW_VIEW("show-view"),
        HIDE_VIEW("hide-view"),
        BACK("back"),
        EXIT_AUTH("exit-auth"),
        FOREGROUND("foreground"),
        BACKGROUND("background"),
        CARD_ADDED_BY_SDK("card-added-by-sdk"),
        USER_AUTHENTICATED("user-authenticated"),
        EVALUATE_RESPONSE("evaluate-response"),
        INTERCEPTED_REQUEST("intercepted-request"),
        LOG("log"),
        NATIVE_HIDE("native-hide"),
        NATIVE_SHOW("native-show"),
        NATIVE_NETWORK_RESPONSE("native-network-response"),
        NATIVE_NAVIGATE_FINISHED("native-navigate-finished"),
        NETWORK_RESPONSE("network-response"),
        RR_WEB_RESPONSE("rr-web-response"),
        SDK_ERROR("sdk-error"),
        UPDATE_DOM_STATE("update-dom-state"),
        UPDATE_URL("update-url");

        companion object {
            fun byValue(value: String): Event = EventLookup().byValue(value)
        }
    }

    enum class Mode { DEFAULT }

    companion object {
        /**
         * Action of the broadcasts that carry events to the host app (extras "type" and "data").
         */
        const val ACTION_EVENT = "financial.atomic.transact.ACTION_EVENT"

        /**
         * Starts Transact in TransactService (bound once per process) and then opens
         * TransactActivity, which shows the service's Transact view.
         */
        @JvmStatic
        fun present(context: Context, config: Config) {
            // start is a lambda, so the same steps run whether the service is already there or
            // arrives later through SharedState.listener.
            val start: (TransactService) -> Unit = { service ->
                val transact = Transact(context, config)
                service.transact = transact
                transact._scope.launch {
                    // Transact(context, config) takes the default mode, so show is true here;
                    // start must finish before the view is read on the next line.
                    transact.start(transact.mode == Mode.DEFAULT)
                    service.transactView = transact._transact.view()
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as
                    // the application.
                    context.startActivity(
                        Intent(context, TransactActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            val service = SharedState.service
            // A service left behind while inactive is not reused; binding starts over instead.
            if (SharedState.active && service != null) {
                start(service)
            } else {
                // Stored before bindService is called, so start is in place before any connection
                // callback can run.
                SharedState.listener = start
                // Bound with the application context, so the binding does not rest on a calling
                // activity; BIND_AUTO_CREATE creates the service when it is not running.
                context.applicationContext.bindService(
                    Intent(context, TransactService::class.java), SharedState.connection, Context.BIND_AUTO_CREATE
                )
            }
        }
    }

    /**
     * With the main dispatcher, start, the goto and the view calls launched here run on the main
     * thread; SupervisorJob keeps one failed launch from cancelling the rest.
     */
    val _scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val _storage = Storage(context)

    /**
     * All page events meet here; on and emit below are the only way in from this class.
     */
    private val emitter = Emitter<JSONObject>()

    private val router = MessageRouter(this)

    // A window the Transact page opens is a page on TransactWebView, laid over the Transact view.
    private val browser = Muppet().launch(object : financial.atomic.muppet.inter.Browser.Factory<WebView> {
        // This default factory serves pages asked for without a factory, such as windows the
        // Transact page opens; start passes its own factory, so the main page never uses this one.
        override fun create(muppet: financial.atomic.muppet.inter.Muppet<WebView>) =
            Browser(object : financial.atomic.muppet.inter.Page.Factory<WebView> {
                // Reads _transact, so it must not run before start. The new view is laid over the
                // Transact view only when that view's parent is a ViewGroup; otherwise the page is
                // made but not placed.
                override fun create(browser: financial.atomic.muppet.inter.Browser<WebView>) =
                    Page(browser, TransactWebView(this@Transact)).also {
                        (_transact.view().parent as? ViewGroup)?.addView(it.view())
                    }
            })
    }) as Browser

    /**
     * The Transact page, on a NavigableWebView.
     */
    lateinit var _transact: Page

    fun on(type: Event, handler: suspend (Emitter.Event<JSONObject>) -> Unit) = emitter.on(type, handler)

    suspend fun emit(type: Event, data: JSONObject? = null) = emitter.emit(type, data)

    /**
     * Sends an event into the Transact page as a DOM event whose detail is data.
     */
    fun dispatchEvent(type: String, data: JSONObject? = null) {
        // JSONObject.quote turns type into a JS string literal, and data goes in as JSON text. For
        // example, type back with no data gives window.dispatchEvent(new CustomEvent("back", {
        // detail: null })).
        val script = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(type)}, { detail: ${data ?: "null"} }))"
        // Launched on the main scope because evaluateJavascript must run on the WebView's thread;
        // the null callback means nothing is read back.
        _scope.launch {
            _transact.view().evaluateJavascript(script, null)
        }
    }

    suspend fun show(animate: Boolean = true) = _transact.show(animate)

    suspend fun hide(animate: Boolean = true) = _transact.hide(animate)

    internal suspend fun start(show: Boolean) {
        // The main page gets a NavigableWebView from this explicit factory; the cast holds because
        // that factory returns a muppet Page.
        _transact = browser.newPage { Page(it, NavigableWebView(this)) } as Page
        // Runs only once _transact is assigned above, so it can use the page.
        setupAndShow(show)
    }

    /**
     * Opens the page's bridge and gives each page event its handler.
     */
    internal suspend fun setupEvents() {
        router.init()
        _transact.exposeObject(JsBridge.NAME, JsBridge(this))

        // One handler per event type: the first seven only rebroadcast, INTERACTION forwards after
        // its own steps, and the rest have their own handler classes.
        on(Event.CLOSE, CloseBroadcastHandler(this)::invoke)
        on(Event.OPEN_URL, OpenUrlBroadcastHandler(this)::invoke)
        on(Event.DATA_REQUEST, DataRequestBroadcastHandler(this)::invoke)
        on(Event.FINISH, FinishBroadcastHandler(this)::invoke)
        on(Event.LAUNCH, LaunchBroadcastHandler(this)::invoke)
        on(Event.TASK_STATUS_UPDATE, TaskStatusUpdateBroadcastHandler(this)::invoke)
        on(Event.AUTH_STATUS_UPDATE, AuthStatusUpdateBroadcastHandler(this)::invoke)
        on(Event.INTERACTION, InteractionHandler(this)::invoke)
        on(Event.AUTOMATION_HANDOFF, AutomationHandoffHandler(this)::invoke)
        on(Event.USER_AUTHENTICATED, UserAuthenticatedHandler(this)::invoke)
        on(Event.STORAGE_RESPONSE, StorageResponseHandler(this)::invoke)
        on(Event.EVALUATE_RESPONSE, EvaluateResponseHandler(this)::invoke)
        on(Event.INTERCEPTED_REQUEST, InterceptedRequestHandler(this)::invoke)
        on(Event.LOG, LogEventHandler(this)::invoke)
        on(Event.NATIVE_HIDE, NativeHideHandler(this)::invoke)
        on(Event.NATIVE_SHOW, NativeShowHandler(this)::invoke)
        on(Event.NATIVE_NETWORK_RESPONSE, NativeNetworkResponseHandler(this)::invoke)
        on(Event.NATIVE_NAVIGATE_FINISHED, NavigateFinishedHandler(this)::invoke)
        on(Event.NETWORK_RESPONSE, NetworkResponseHandler(this)::invoke)
        on(Event.RR_WEB_RESPONSE, RrWebResponseHandler(this)::invoke)
        on(Event.SDK_ERROR, SdkErrorHandler(this)::invoke)
        on(Event.UPDATE_DOM_STATE, UpdateDomStateHandler(this)::invoke)
        on(Event.UPDATE_URL, UpdateUrlHandler(this)::invoke)
    }

    /**
     * Loads the page at Config.environmentURL, else at the environment's address, with the config
     * as base64 JSON in the "config" parameter.
     */
    internal suspend fun setupConfig(config: Config) {
        // This is a process-wide switch: it sets debugging for every WebView in the app, not just
        // this page.
        WebView.setWebContentsDebuggingEnabled(config.webContentsDebuggingEnabled)
        // Cleared before the goto below, so the first load comes after the clearing.
        if (config.clearCookies)
            browser.clearAllCookies()

        // environmentURL wins when set. When it is null, the page loads the environment's address
        // plus a config parameter holding the base64 of the config JSON, which
        // appendQueryParameter percent-encodes.
        val url = Uri.parse(config.environmentURL ?: config.environment.url).buildUpon()
            .appendQueryParameter("config", Json.encodeToString(config).b64Encode())
            .build()
        // The deferred that goto returns is not awaited, so setupConfig returns before the page
        // has loaded.
        _transact.goto(url.toString())
    }

    internal fun setupLifecycle() {
        // ProcessLifecycleOwner follows the whole app moving to the foreground or background, not
        // one activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(TransactLifecycleObserver(this))
    }

    /**
     * Broadcast types are enum names, so CLOSE goes out as "CLOSE", not as the page's "close".
     */
    internal fun broadcastClose(event: Emitter.Event<JSONObject>) = broadcast(Event.CLOSE.name, event.data)

    internal fun broadcastOpenUrl(event: Emitter.Event<JSONObject>) = broadcast(Event.OPEN_URL.name, event.data)

    internal fun broadcastDataRequest(event: Emitter.Event<JSONObject>) = broadcast(Event.DATA_REQUEST.name, event.data)

    internal fun broadcastFinish(event: Emitter.Event<JSONObject>) = broadcast(Event.FINISH.name, event.data)

    internal fun broadcastLaunch(event: Emitter.Event<JSONObject>) = broadcast(Event.LAUNCH.name, event.data)

    internal fun broadcastTaskStatusUpdate(event: Emitter.Event<JSONObject>) =
        broadcast(Event.TASK_STATUS_UPDATE.name, event.data)

    internal fun broadcastAuthStatusUpdate(event: Emitter.Event<JSONObject>) =
        broadcast(Event.AUTH_STATUS_UPDATE.name, event.data)

    /**
     * Passes an event on to the host app under its own type.
     */
    internal fun forwardEvent(event: Emitter.Event<JSONObject>) = broadcast(event.type, event.data)

    internal suspend fun automationHandoff(message: JSONObject) = router.handoff(message)

    private fun broadcast(type: String, data: JSONObject?) {
        // setPackage limits delivery to receivers in this app; data goes as JSON text, or as a
        // null extra when there is none.
        val intent = Intent(ACTION_EVENT)
            .setPackage(context.packageName)
            .putExtra("type", type)
            .putExtra("data", data?.toString())
        context.sendBroadcast(intent)
    }
}
