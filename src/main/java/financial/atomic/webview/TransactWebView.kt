/*
 * WebView whose back key steps back through page history. When no history is left, it launches on
 * the Transact's scope, dispatches EXIT_AUTH and, in DEFAULT mode, shows the Transact again.
 */
package financial.atomic.webview

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class TransactWebView(
    val transact: Transact,
) : WebView(transact.context) {

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.canGoBack()) {
                this.goBack()
            } else this.transact._scope.launch {
                // Setting x to the view's own width shifts it right by exactly its width, out of
                // its normal place.
                this@TransactWebView.x = this@TransactWebView.width.toFloat()
                this@TransactWebView.transact.dispatchEvent(Transact.Event.EXIT_AUTH.value)

                if (this@TransactWebView.transact.mode == Transact.Mode.DEFAULT)
                    this@TransactWebView.transact.show()
            }

            return true
        }

        // Forward is consumed only when history allows it; otherwise the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_FORWARD && this.canGoForward()) {
            this.goForward()

            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
