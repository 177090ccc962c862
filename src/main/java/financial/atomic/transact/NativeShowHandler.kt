/*
 * Forwards an event's JSON payload to Transact as a native show event; events with null data are
 * dropped.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class NativeShowHandler (
    private val transact: Transact,
) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(
                    Transact.Event.NATIVE_SHOW.value,
                data = it
            )
        }
    }
}
