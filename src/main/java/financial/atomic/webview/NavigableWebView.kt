/*
 * WebView that reports every back key press to the Transact as a BACK event carrying the current
 * URL. It moves through history only while navigable is true.
 */
package financial.atomic.webview

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class NavigableWebView(val transact: Transact) : WebView(transact.context) {

    var navigable: Boolean = true

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.transact.dispatchEvent(
                Transact.Event.BACK.value, JSONObject().apply {
                    this.put("currentURL", this@NavigableWebView.url)
                }
            )

            if (this.navigable && this.canGoBack()) {
                this.goBack()
            }

            // Back is always consumed, even when no history step happens, so the key never reaches
            // the activity.
            return true
        }

        // Forward is consumed whenever history allows it, even if navigable blocks the move.
        if (keyCode == KeyEvent.KEYCODE_FORWARD && this.canGoForward()) {
            if (this.navigable) {
                this.goForward()
            }

            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
