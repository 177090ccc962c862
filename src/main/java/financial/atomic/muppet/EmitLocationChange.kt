package financial.atomic.muppet

import financial.atomic.muppet.impl.Page.Event

/**
 * Emits a locationchange event on a given page.
 */
internal suspend fun emitLocationChange(page: Page, url: String?) {
    // The url is passed as the event payload, null included.
    page.emit(Event.locationchange, url)
}
