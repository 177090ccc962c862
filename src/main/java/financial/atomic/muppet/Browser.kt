package financial.atomic.muppet

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Browser of WebView pages; pages opened without a factory are made by pageFactory.
 */
class Browser(
    private val pageFactory: financial.atomic.muppet.inter.Page.Factory<WebView>
) : financial.atomic.muppet.impl.Browser<WebView>() {

    fun cookieManager(): CookieManager = CookieManager.getInstance()

    suspend fun clearAllCookies(): Boolean = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            cookieManager().removeAllCookies { continuation.resume(it) }
        }
    }

    override suspend fun newPage(): financial.atomic.muppet.inter.Page<out WebView> = newPage(pageFactory)

    /**
     * Takes the page's view off the screen, and destroys it when asked.
     */
    override suspend fun detachPage(page: financial.atomic.muppet.inter.Page<*>, destroy: Boolean) {
        super.detachPage(page, destroy)
        withContext(Dispatchers.Main) {
            val view = page.view() as WebView
            (view.parent as? ViewGroup)?.removeView(view)
            if (destroy)
                view.destroy()
        }
    }
}
