package financial.atomic.muppet

import financial.atomic.muppet.impl.Page.Event

/**
 * Emits a finished event on a given page.
 */
internal suspend fun emitFinished(page: Page, url: String?) {
    // A null url is forwarded unchanged as the event payload.
    page.emit(Event.finished, url)
}
