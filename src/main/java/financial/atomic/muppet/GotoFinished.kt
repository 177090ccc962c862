package financial.atomic.muppet

import kotlinx.coroutines.CompletableDeferred

/**
 * Completes a goto with true when the page has finished loading.
 */
internal class GotoFinished(
    private val deferred: CompletableDeferred<Boolean>
) : suspend (Emitter.Event<Any>) -> Unit {
    override suspend fun invoke(event: Emitter.Event<Any>) {
        deferred.complete(true)
    }
}
