package financial.atomic.muppet.impl

/**
 * Emit a page event for a page.
 *
 * @param page The page.
 */
internal suspend fun Browser<*>.emitPageEvent(
    page: financial.atomic.muppet.inter.Page<*>
) {
    // Listeners receive the page's handle as event data, not the page itself.
    emit(
        Browser.Event.page,
        page.handle()
    )
}
