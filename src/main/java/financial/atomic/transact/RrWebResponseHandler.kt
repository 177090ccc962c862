/*
 * Forwards an event's JSON payload to Transact as RR_WEB_RESPONSE, ignoring data-less events.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class RrWebResponseHandler(private val transact: Transact) {
	suspend operator fun invoke(e: Emitter.Event<JSONObject>) {
		e.data?.let { message -> transact.dispatchEvent(Transact.Event.RR_WEB_RESPONSE.value, message) }
	}
}
