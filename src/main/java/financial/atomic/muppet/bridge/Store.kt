package financial.atomic.muppet.bridge

import java.util.concurrent.ConcurrentHashMap

/**
 * The browsers and pages handed out through a bridge, kept by handle.
 */
class Store {
    private val objects = ConcurrentHashMap<String, Any>()

    fun put(handle: String, obj: Any) {
        objects[handle] = obj
    }

    fun get(handle: String): Any? = objects[handle]
}
