package financial.atomic.muppet.impl

import financial.atomic.muppet.Emitter

/**
 * Removes the page whose handle is carried by an event
 * from the browser.
 *
 * @param event The event carrying the page handle.
 */
internal suspend fun Browser<*>.closePageOnEvent(
    event: Emitter.Event<Any>,
) {
    // Data is cast to a String handle; an unknown handle is simply ignored.
    val page = pages.find { it.handle() == (event.data as String) }
        ?: return

    removePage(page)
}
