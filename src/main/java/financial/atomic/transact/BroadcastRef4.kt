package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to setupEventsBroadcast7.
 */
internal class BroadcastRef4 (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.setupEventsBroadcast7(event)
    }

}
