/*
 * Forwards an event's JSON payload to Transact as INTERCEPTED_REQUEST, ignoring events without
 * data.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class InterceptedRequestHandler(private val transact: Transact) {
	suspend operator fun invoke(e: Emitter.Event<JSONObject>) {
		e.data?.let { message -> transact.dispatchEvent(Transact.Event.INTERCEPTED_REQUEST.value, message) }
	}
}
