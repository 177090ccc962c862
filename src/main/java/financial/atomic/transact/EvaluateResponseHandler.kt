/*
 * Re-dispatches an event's JSON payload as the EVALUATE_RESPONSE event, and ignores events whose
 * data is null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class EvaluateResponseHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.EVALUATE_RESPONSE.value, it)
        }
    }
}
