package financial.atomic.transact

import android.util.Log
import financial.atomic.bridge.JsBridge
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Emits a string-encoded event type with its data on the bridge's emitter;
 * unknown event types are logged and ignored.
 */
internal class PostMessageHandler(
    private val host: JsBridge,
    private val eventType: String,
    private val data: JSONObject?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
            try {
                // An unknown eventType lands in the catch below. Only IllegalArgumentException is
                // handled there, so any other exception still propagates.
                val eventName = Transact.Event.byValue(eventType)
                host.transact.emit(
                    type = eventName,
                    data = data
                )
            } catch (e: IllegalArgumentException) {
                Log.e("TransactEvents", "Invalid Event Type: $eventType", e)
            }

    }

}
