package financial.atomic.muppet.bridge

/**
 * Page calls on the page whose handle is "page" (the bridge's own page when absent): "goto"
 * answers whether the url finished loading.
 */
object Page {
    fun register(bridge: Bridge) {
        bridge.on("goto") { args ->
            val page = bridge.store.get(args.optString("page")) as financial.atomic.muppet.inter.Page<*>?
                ?: bridge.page
            page.goto(args.getString("url")).await()
        }
    }
}
