/*
 * Keeps a browser's pages. newPage builds a page with the given factory, initializes impl pages,
 * adds the page to the list, listens for its closed event and emits a page event; removePage
 * undoes both the listening and the listing. The handle is a random UUID fixed for the browser's
 * life.
 */
package financial.atomic.muppet.impl

import financial.atomic.muppet.Emitter
import java.util.UUID

/**
 * Keeps the pages of a browser; subclasses give the default page factory.
 */
abstract class Browser<T> : Emitter<Any>(), financial.atomic.muppet.inter.Browser<T> {
    enum class Event { page, closed }

    private val handle = UUID.randomUUID().toString()

    val pages: MutableList<financial.atomic.muppet.inter.Page<*>> = mutableListOf()

    // A page that closes itself is removed from pages.
    private val pageClosed: suspend (Emitter.Event<Any>) -> Unit = { closePageOnEvent(it) }

    override fun handle(): String = handle

    @Suppress("UNCHECKED_CAST")
    override fun pages(): List<financial.atomic.muppet.inter.Page<T>> = pages.map { it as financial.atomic.muppet.inter.Page<T> }

    override suspend fun close() {
        closePages()
    }

    override suspend fun newPage(
        factory: financial.atomic.muppet.inter.Page.Factory<T>
    ): financial.atomic.muppet.inter.Page<out T> = newPage { factory.create(it) }

    override suspend fun newPage(
        factory: (financial.atomic.muppet.inter.Browser<T>) -> financial.atomic.muppet.inter.Page<out T>
    ): financial.atomic.muppet.inter.Page<out T> {
        val page = factory(this)
        if (page is Page<*>) {
            // initialize runs before _initialized completes, so anything awaiting it sees a set-up
            // page.
            page.initialize()
            page._initialized.complete(Unit)
        }
        pages.add(page)
        // The listener is not removable, so off(closed) without a handler leaves it in place;
        // detachPage still removes it, because subscriptions match by handler.
        page.on(Page.Event.closed, false, pageClosed)
        emitPageEvent(page)
        return page
    }

    /**
     * Stops listening to the page; destroy tells whether its view is done with.
     */
    open suspend fun detachPage(page: financial.atomic.muppet.inter.Page<*>, destroy: Boolean) {
        page.off(Page.Event.closed, pageClosed)
    }

    suspend fun removePage(page: financial.atomic.muppet.inter.Page<*>) {
        // The listener comes off first, then the page leaves the list; destroy is always true
        // here.
        detachPage(page, true)
        pages.remove(page)
    }
}
