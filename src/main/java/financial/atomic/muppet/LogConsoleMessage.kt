package financial.atomic.muppet

import android.util.Log
import android.webkit.ConsoleMessage

/**
 * Writes a page's console message to the log, at the level the page used.
 */
internal fun logConsoleMessage(page: Page, consoleMessage: ConsoleMessage?) {
    val message = consoleMessage ?: return
    val text = "[${page.handle()}] ${message.sourceId()}:${message.lineNumber()} ${message.message()}"
    when (message.messageLevel()) {
        ConsoleMessage.MessageLevel.ERROR -> Log.e("Muppet", text)
        ConsoleMessage.MessageLevel.WARNING -> Log.w("Muppet", text)
        else -> Log.d("Muppet", text)
    }
}
