package financial.atomic.muppet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * A goto to a url the page does not handle opens it outside the page instead.
 */
internal fun GotoFallback(
    page: Page,
    url: String
): suspend CoroutineScope.() -> Unit = OpenUrlOutside(page, Uri.parse(url))
