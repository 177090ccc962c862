/*
 * Re-dispatches an event's JSON payload as the UPDATE_URL event, and ignores events whose data is
 * null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class UpdateUrlHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.UPDATE_URL.value, it)
        }
    }
}
