package financial.atomic.muppet

import financial.atomic.muppet.impl.Page.Event

/**
 * Emits a started event on a given page.
 */
internal suspend fun emitStarted(page: Page, url: String?) {
    // The payload is the url as given, which may be null.
    page.emit(Event.started, url)
}
