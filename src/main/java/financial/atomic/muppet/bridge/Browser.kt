package financial.atomic.muppet.bridge

/**
 * Browser calls on the browser whose handle is "browser": "newPage" answers the new page's handle.
 */
object Browser {
    fun register(bridge: Bridge) {
        bridge.on("newPage") { args ->
            val browser = bridge.store.get(args.getString("browser")) as financial.atomic.muppet.inter.Browser<*>
            val page = browser.newPage()
            bridge.store.put(page.handle(), page)
            page.handle()
        }
    }
}
