package financial.atomic.muppet.impl

import io.ktor.http.Cookie
import io.ktor.http.Url

/**
 * Get cookies for a [Page].
 *
 * @param page The muppet page.
 * @param uri The requested uri.
 * @param transform Transformation applied to each cookie.
 */
internal suspend fun readCookies(
    page: Page<*>,
    uri: Url,
    transform: (Cookie) -> Cookie
) : List<Cookie> {
    // Cookies are looked up by the full URL string, and each one goes through transform.
    return page.cookies(
        uri.toString()
    ).map {
        transform(it)
    }
}
