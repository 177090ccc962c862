/*
 * Detaches, removes and closes each page, then emits the browser's closed event.
 */
package financial.atomic.muppet.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Close all page's in a browser.
 */
internal suspend fun Browser<*>.closePages() {
    val iter = pages.iterator()

    while (iter.hasNext()) {
        val page = iter.next()

        detachPage(page, true)
        // Removing through the iterator keeps the loop valid while pages shrinks.
        iter.remove()

        page.close()
    }

    CoroutineScope(Dispatchers.Main).launch {
        emitClosed()
    }
}
