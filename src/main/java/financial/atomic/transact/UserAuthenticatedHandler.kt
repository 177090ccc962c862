/*
 * Calls show, then dispatches USER_AUTHENTICATED without a payload; the incoming event's data is
 * never read.
 */
package financial.atomic.transact

import org.json.JSONObject

internal class UserAuthenticatedHandler (private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.show()
        transact.dispatchEvent(Transact.Event.USER_AUTHENTICATED.value)
    }
}
