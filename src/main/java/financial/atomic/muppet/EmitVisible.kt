package financial.atomic.muppet

import financial.atomic.muppet.impl.Page.Event

/**
 * Emits a visible event on a given page.
 */
internal suspend fun emitVisible(page: Page, url: String?) {
    // The url becomes the event payload and may be null.
    page.emit(Event.visible, url)
}
