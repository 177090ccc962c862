package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to setupEventsBroadcast8.
 */
internal class BroadcastRef5 (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.setupEventsBroadcast8(event)
    }

}
