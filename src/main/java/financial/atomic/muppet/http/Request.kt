package financial.atomic.muppet.http

/**
 * A request to load in a page.
 */
data class Request(
    val url: String,
    val headers: Map<String, String>? = null
)
