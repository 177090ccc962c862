/*
 * Reacts to two named interaction events with side effects, then forwards every event unchanged,
 * whether or not its name matched.
 */
package financial.atomic.transact

import financial.atomic.bridge.ClearHistoryHandler
import financial.atomic.webview.NavigableWebView
import org.json.JSONObject

internal class InteractionHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        // A null payload or a name matching neither string skips both branches.
        when (event.data?.optString("name")) {
            "Clicked Button To Start Authentication" -> {
                (transact._transact.view() as NavigableWebView).navigable = false
            }
            "Clicked Continue From Welcome Page" -> {
                // Registers ClearHistoryHandler against the page finished event through once.
                transact._transact.once(
                    financial.atomic.muppet.impl.Page.Event.finished,
                    ClearHistoryHandler(transact)
                )
            }
        }
        // Runs after either branch, so listeners still receive events that triggered a side
        // effect.
        transact.forwardEvent(event)
    }
}
