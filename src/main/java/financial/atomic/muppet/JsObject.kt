package financial.atomic.muppet

import android.webkit.JavascriptInterface
import kotlinx.coroutines.launch

/**
 * The object a page's scripts answer through: evaluation results and DOM events.
 */
class JsObject(private val page: Page) {

    /**
     * Completes the evaluation waiting under hash; undefined arrives as null and becomes "null".
     */
    @JavascriptInterface
    fun result(hash: Int, json: String?) {
        page._deferrables.remove(hash)?.complete(json ?: "null")
    }

    @JavascriptInterface
    fun event(type: String, detail: String?) {
        page._scope.launch {
            page.emit(type, detail)
        }
    }
}
