package financial.atomic.muppet.bridge

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Named calls that the scripts of page can make; store keeps what the calls hand out.
 */
class Bridge(
    val page: financial.atomic.muppet.inter.Page<*>,
    val store: Store
) {
    private val handlers = ConcurrentHashMap<String, suspend (JSONObject) -> Any?>()

    fun on(name: String, handler: suspend (JSONObject) -> Any?) {
        handlers[name] = handler
    }

    /**
     * An unknown name answers null.
     */
    suspend fun call(name: String, args: JSONObject): Any? = handlers[name]?.invoke(args)
}
