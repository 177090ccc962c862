package financial.atomic.bridge

import android.webkit.JavascriptInterface
import financial.atomic.transact.PostMessageHandler
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Transact page's way in: each message is an event value with its data as JSON text.
 */
class JsBridge(val transact: Transact) {

    /**
     * Called on the WebView's bridge thread; the event goes out on the Transact scope. Missing or
     * empty data is sent as null.
     */
    @JavascriptInterface
    fun postMessage(eventType: String, data: String?) {
        val json = if (data.isNullOrEmpty()) null else JSONObject(data)
        transact._scope.launch {
            PostMessageHandler(this@JsBridge, eventType, json)(this)
        }
    }

    companion object {
        const val NAME = "TransactBridge"
    }
}
