package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to setupEventsBroadcast6.
 */
internal class BroadcastRef3 (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.setupEventsBroadcast6(event)
    }

}
