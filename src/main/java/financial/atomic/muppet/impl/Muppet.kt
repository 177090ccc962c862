package financial.atomic.muppet.impl

import financial.atomic.muppet.Emitter

/**
 * Implements the basic behavior for a muppet. Allows subclasses
 * to implement launch of browser.
 */
abstract class Muppet<T> : Emitter<Any>(), financial.atomic.muppet.inter.Muppet<T> {
    /**
     * Browsers currently added to the muppet.
     */
    val browsers: MutableList<financial.atomic.muppet.inter.Browser<T>> = mutableListOf()

    /**
     * Add a [financial.atomic.muppet.inter.Browser] to the list of
     * [browsers].
     *
     * @param browser The browser.
     */
    fun addBrowser(browser: financial.atomic.muppet.inter.Browser<T>) {
        browsers.add(browser)

        // A browser that emits closed is dropped from browsers; an unmatched handle is ignored.
        browser.on(
            Browser.Event.closed,
            false
        ) {
            val handle = it.data as String
            removeBrowser(
                browsers.find { browser ->
                    browser.handle() == handle
                } ?: return@on
            )
        }
    }

    override fun getPage(
        handle: String
    ) : financial.atomic.muppet.inter.Page<T>? {
        // Scans every page of every browser; null when nothing matches.
        return browsers.let {
            var page: financial.atomic.muppet.inter.Page<T>? = null

            it.forEach { browser ->
                browser.pages().forEach { p ->
                    if (p.handle() == handle) {
                        // The scan does not stop at a match, so if handles repeat, the last one
                        // wins.
                        page = p
                    }
                }
            }

            page
        }
    }

    abstract override fun launch(
        factory: financial.atomic.muppet.inter.Browser.Factory<T>
    ): financial.atomic.muppet.inter.Browser<T>

    override fun inject(
        page: financial.atomic.muppet.inter.Page<out T>,
        factory: financial.atomic.muppet.inter.Browser.Factory<T>
    ) {
        // Delegates to the package-level inject with this muppet as the owner.
        financial.atomic.muppet.inject(this, page, factory)
    }

    /**
     * Remove [financial.atomic.muppet.inter.Browser] from the
     * list of [browsers] contained within the muppet.
     *
     * @param browser The browser.
     */
    fun removeBrowser(browser: financial.atomic.muppet.inter.Browser<T>) {
        // Removing a browser that is not in the list changes nothing.
        browsers.remove(browser)
    }
}
