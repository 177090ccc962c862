package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to setupEventsBroadcast9.
 */
internal class BroadcastRef6 (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.setupEventsBroadcast9(event)
    }

}
