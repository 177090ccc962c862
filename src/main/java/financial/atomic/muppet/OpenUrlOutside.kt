package financial.atomic.muppet

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a url the page does not handle in the app that handles it on the device.
 */
internal fun OpenUrlOutside(
    page: Page,
    uri: Uri
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.Main) {
        val context = page.view().context
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
