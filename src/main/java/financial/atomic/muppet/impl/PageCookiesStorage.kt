/*
 * Adapts a page's cookies to Ktor's client cookie storage: added cookies get a default domain and
 * path, then the transform, before being set on the page; reads return the page's cookies for the
 * URL, each transformed.
 */
package financial.atomic.muppet.impl

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Muppet implementation of [CookiesStorage].
 *
 * @param page The muppet page this storage is bound to.
 */
internal class PageCookiesStorage(
    private val page: Page<*>,
    private val transform: (Cookie) -> Cookie
) : CookiesStorage {
    override suspend fun addCookie(
        requestUrl: Url,
        cookie: Cookie
    ) {
        // Both page calls run on the main dispatcher, and the caller resumes in its own context
        // afterwards.
        withContext(Dispatchers.Main) {
            addCookieFor(
                page,
                transform,
                cookie,
                requestUrl
            )
        }
    }

    override fun close() {}

    override suspend fun get(
        requestUrl: Url
    ): List<Cookie> {
        return withContext(Dispatchers.Main) {
            return@withContext readCookies(
                page,
                requestUrl,
                transform
            )
        }
    }
}
