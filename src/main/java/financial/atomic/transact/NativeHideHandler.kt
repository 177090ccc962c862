/*
 * Forwards an event's JSON payload to Transact as NATIVE_HIDE, ignoring data-less events.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class NativeHideHandler(private val transact: Transact) {
	suspend operator fun invoke(e: Emitter.Event<JSONObject>) {
		e.data?.let { message -> transact.dispatchEvent(Transact.Event.NATIVE_HIDE.value, message) }
	}
}
