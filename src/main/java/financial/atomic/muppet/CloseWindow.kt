package financial.atomic.muppet

/**
 * A window closed by its scripts slides away and closes; its browser then removes it.
 */
internal suspend fun closeWindow(page: Page) {
    page.hide()
    page.close()
}
