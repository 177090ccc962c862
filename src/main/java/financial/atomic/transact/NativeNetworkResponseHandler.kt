/*
 * Forwards an event's JSON payload to Transact as a native network response event, dropping events
 * whose data is null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class NativeNetworkResponseHandler (
    private val transact: Transact,
) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>,) {
        event.data?.let {
            transact.dispatchEvent(
                    Transact.Event.NATIVE_NETWORK_RESPONSE.value,
                data = it
            )
        }
    }
}
