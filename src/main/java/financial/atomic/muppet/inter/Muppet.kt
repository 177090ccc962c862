package financial.atomic.muppet.inter

/**
 * Launches browsers and finds their pages by handle.
 */
interface Muppet<T> : Emitter<Any> {
    fun getPage(handle: String): Page<T>?

    fun launch(factory: Browser.Factory<T>): Browser<T>

    fun inject(page: Page<out T>, factory: Browser.Factory<T>)
}
