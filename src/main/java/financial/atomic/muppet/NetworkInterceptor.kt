package financial.atomic.muppet

import android.webkit.CookieManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Shares the WebView's cookies with a page's HTTP requests: each request (redirects included)
 * carries the cookies of its url unless it names its own, and the cookies set by each answer are
 * kept for the pages.
 */
internal class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val manager = CookieManager.getInstance()
        val url = chain.request().url.toString()
        val request = chain.request().let { request ->
            val cookie = manager.getCookie(url)
            if (cookie.isNullOrEmpty() || request.header("Cookie") != null) request
            else request.newBuilder().header("Cookie", cookie).build()
        }
        val response = chain.proceed(request)
        response.headers("Set-Cookie").forEach { manager.setCookie(url, it) }
        return response
    }
}
