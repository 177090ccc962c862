package financial.atomic.muppet

/**
 * Names under which objects are exposed to a page's scripts.
 */
enum class Constants(val value: String) {
    BRIDGE_NAME("muppetBridge"),
    JS_OBJECT_NAME("muppet")
}
