/*
 * Turns four WebView callbacks (load started, load finished, history updated, first frame
 * committed) into page events. Each one launches the matching emit helper on the page's background
 * scope, so the callback returns at once and the superclass behaviour runs without waiting for
 * listeners.
 */
package financial.atomic.muppet

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.launch

/**
 * Turns the WebView's navigation callbacks into page events.
 */
class PageWebViewClient(private val page: Page) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        page._scope.launch {
            emitStarted(page, url)
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        page._scope.launch {
            emitFinished(page, url)
        }
        super.onPageFinished(view, url)
    }

    /**
     * isReload is dropped, so a reload emits the same location event as a new visit.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        page._scope.launch {
            emitLocationChange(page, url)
        }
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        page._scope.launch {
            emitVisible(page, url)
        }
        super.onPageCommitVisible(view, url)
    }
}
