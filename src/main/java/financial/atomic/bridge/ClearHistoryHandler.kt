package financial.atomic.bridge

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact

/**
 * Clears the Transact page's history, so Back cannot return to what was shown before.
 */
internal class ClearHistoryHandler(private val transact: Transact) : suspend (Emitter.Event<Any>) -> Unit {
    override suspend fun invoke(event: Emitter.Event<Any>) {
        transact._transact.clearHistory()
    }
}
