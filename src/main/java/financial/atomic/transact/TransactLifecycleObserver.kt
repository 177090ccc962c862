/*
 * Observes an Android lifecycle owner and tells Transact that the app moved to the foreground on
 * start and to the background on stop.
 */
package financial.atomic.transact

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class TransactLifecycleObserver(
    private val transact: Transact
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        transact.dispatchEvent(Transact.Event.FOREGROUND.value)
    }

    override fun onStop(owner: LifecycleOwner) {
        transact.dispatchEvent(Transact.Event.BACKGROUND.value)
    }
}
