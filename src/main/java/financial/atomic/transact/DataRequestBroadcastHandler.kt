package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to broadcastDataRequest.
 */
internal class DataRequestBroadcastHandler (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.broadcastDataRequest(event)
    }

}
