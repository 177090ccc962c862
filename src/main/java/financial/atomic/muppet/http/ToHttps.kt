package financial.atomic.muppet.http

/**
 * Upgrades an http url to https; any other text is returned as it is.
 */
fun String.toHttps(): String =
    if (startsWith("http://", ignoreCase = true)) "https://" + substring("http://".length) else this
