/*
 * Forwards a native navigation-finished emitter event to Transact as NATIVE_NAVIGATE_FINISHED, and
 * drops events whose data is null.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class NavigateFinishedHandler(
    private val transact: Transact
) {
    suspend operator fun invoke(t: Emitter.Event<JSONObject>) {
        t.data?.let { data ->
            transact.dispatchEvent(
                Transact.Event.NATIVE_NAVIGATE_FINISHED.value,
                data
            )
        }
    }
}
