/*
 * Bridges WebView browser-chrome callbacks to the owning Page by launching coroutines on the
 * page's scope, so each callback returns without waiting for the page-side work. Window-close,
 * console-message and progress callbacks forward to the page, and popup requests open a new child
 * page.
 */
package financial.atomic.muppet

import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import financial.atomic.muppet.impl.Page.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PageWebChromeClient(private val page: Page) : WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {
        page._scope.launch {
            closeWindow(page)
        }
        super.onCloseWindow(window)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        page._scope.launch {
            logConsoleMessage(page, consoleMessage)
        }
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Runs on the main dispatcher because WebView objects must be used on the UI thread.
        page._scope.launch(Dispatchers.Main) {
            val newPage = page.browser.newPage() as Page
            newPage._parent = page
            val transport = resultMsg?.obj as WebView.WebViewTransport?
            newPage.setUserAgent(page.userAgent())
            // The transport's webView must be set before sendToTarget, which hands the new page's
            // view to the requesting WebView.
            transport?.webView = newPage.view()
            resultMsg?.sendToTarget()
            newPage.show()
        }
        // Returning true tells WebView that a window will be supplied through resultMsg.
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        page._scope.launch {
            // Progress arrives as an Int, e.g. 42, and is emitted as the string "42".
            page.emit(Event.progress, newProgress.toString())
        }
        super.onProgressChanged(view, newProgress)
    }
}
