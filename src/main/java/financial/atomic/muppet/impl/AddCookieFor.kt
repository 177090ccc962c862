package financial.atomic.muppet.impl

import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.hostWithPort

/**
 * Set a cookie for a [Page].
 *
 * @param page The muppet page.
 * @param transform Transformation applied to the cookie before it is set.
 * @param cookie The muppet cookie.
 * @param uri The requested URI.
 */
internal suspend fun addCookieFor(
    page: Page<*>,
    transform: (Cookie) -> Cookie,
    cookie: Cookie,
    uri: Url
) {
    val transformedCookie: Cookie = transform(
        cookie.copy(
            domain = cookie.domain ?: uri.hostWithPort,
            path = cookie.path ?: "/"
        )
    )

    page.setCookie(
        transformedCookie
    )
}
