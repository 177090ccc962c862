/*
 * Emits the closed event carrying this browser's handle as data.
 */
package financial.atomic.muppet.impl

internal suspend fun Browser<*>.emitClosed() {
    emit(
        Browser.Event.closed,
        handle()
    )
}
