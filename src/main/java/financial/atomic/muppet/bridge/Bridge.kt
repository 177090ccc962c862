package financial.atomic.muppet.bridge

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Keeps the named handlers that the bridge's pieces register with on; store keeps what the
 * handlers hand out.
 */
class Bridge(
    val page: financial.atomic.muppet.inter.Page<*>,
    val store: Store
) {
    private val handlers = ConcurrentHashMap<String, suspend (JSONObject) -> Any?>()

    fun on(name: String, handler: suspend (JSONObject) -> Any?) {
        handlers[name] = handler
    }
}
