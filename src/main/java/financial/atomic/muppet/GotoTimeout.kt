package financial.atomic.muppet

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Completes a goto with false when the page has not finished loading in time; a goto already
 * completed stays as it is.
 */
internal fun GotoTimeout(
    timeoutMillis: Long,
    deferred: CompletableDeferred<Boolean>
): suspend CoroutineScope.() -> Unit = {
    delay(timeoutMillis)
    deferred.complete(false)
}
