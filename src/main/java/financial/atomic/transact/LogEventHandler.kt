/*
 * Re-dispatches an event's JSON payload as the LOG event, and ignores events whose data is null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class LogEventHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.LOG.value, it)
        }
    }
}
