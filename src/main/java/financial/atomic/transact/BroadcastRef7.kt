package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to setupEventsBroadcast10.
 */
internal class BroadcastRef7 (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.setupEventsBroadcast10(event)
    }

}
