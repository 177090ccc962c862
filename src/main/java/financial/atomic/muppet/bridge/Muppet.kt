package financial.atomic.muppet.bridge

/**
 * Muppet calls: "launch" starts a browser made by factory and answers its handle.
 */
object Muppet {
    fun <T> register(
        muppet: financial.atomic.muppet.inter.Muppet<T>,
        bridge: Bridge,
        factory: financial.atomic.muppet.inter.Browser.Factory<T>
    ) {
        bridge.on("launch") {
            val browser = muppet.launch(factory)
            bridge.store.put(browser.handle(), browser)
            browser.handle()
        }
    }
}
