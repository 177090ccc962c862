package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the whole event, null data included, to broadcastLaunch.
 */
internal class LaunchBroadcastHandler (private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.broadcastLaunch(event)
    }

}
