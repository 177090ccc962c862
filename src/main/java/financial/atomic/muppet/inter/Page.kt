/*
 * Declares a page in a browser that loads URLs, runs JavaScript, sends HTTP requests, and manages
 * cookies, user scripts, a host allow-list and the user agent. It can be shown, hidden or captured
 * as a screenshot string, emits events like the browser, and exposes its platform view as T.
 */
package financial.atomic.muppet.inter

import financial.atomic.muppet.http.Response
import io.ktor.http.Cookie
import java.io.IOException
import kotlinx.coroutines.Deferred

interface Page<T> : Emitter<Any> {
    interface Factory<T> {
        fun create(browser: Browser<T>) : Page<T>
    }
    suspend fun addUserScript(script: String)

    fun clearHostAllowList()

    fun close()

    suspend fun cookies(url: String?): List<Cookie>

    /**
     * Script evaluation comes in two forms: this one returns a Deferred result, and the overload
     * below passes the string to a callback.
     */
    suspend fun evaluate(js: String): Deferred<String>

    fun evaluate(
        js: String,
        handler: ((String) -> Unit)
    )

    suspend fun goto(
        url: String,
        headers: Map<String, String>? = emptyMap(),
        timeout: Long = 30000L
    ): Deferred<Boolean>

    fun handle() : String

    suspend fun hide(animate: Boolean = true)

    fun parent(): Page<T>

    suspend fun progress(): Int

    @Throws(IOException::class)
    suspend fun request(
        method: String,
        url: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean = true
    ): Response

    suspend fun screenshot(
        width: Int = 0,
        height: Int = 0,
        quality: Double = 0.8
    ): String

    suspend fun setCookie(cookie: Cookie)

    suspend fun setCookie(cookies: List<Cookie>)

    fun setHostAllowList(allowed: List<String>?)

    suspend fun setUserAgent(userAgent: String)

    suspend fun show(
        animate: Boolean = true
    )

    suspend fun url(): String?

    suspend fun userAgent(): String?

    fun view() : T
}
