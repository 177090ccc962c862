/*
 * Hands an event's JSON payload to automationHandoff, and drops events whose data is null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class AutomationHandoffHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.automationHandoff(it)
        }
    }
}
