/*
 * Forwards an event's JSON payload to Transact as UPDATE_DOM_STATE, ignoring events without data.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class UpdateDomStateHandler(private val transact: Transact) {
	suspend operator fun invoke(e: Emitter.Event<JSONObject>) {
		e.data?.let { message -> transact.dispatchEvent(Transact.Event.UPDATE_DOM_STATE.value, message) }
	}
}
