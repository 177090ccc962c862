package financial.atomic.muppet

import financial.atomic.muppet.http.Request
import financial.atomic.muppet.http.toHttps

/**
 * Loads the request's URL, upgraded to https, with the request's headers
 */
internal fun loadWithHeaders(page: Page, request: Request) {
    // Missing headers become an empty map, so loadUrl always receives a map.
    page._wv.loadUrl(request.url.toHttps(), request.headers ?: emptyMap())
}
