/*
 * Re-dispatches an event's JSON payload as the SDK_ERROR event, and ignores events whose data is
 * null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class SdkErrorHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.SDK_ERROR.value, it)
        }
    }
}
