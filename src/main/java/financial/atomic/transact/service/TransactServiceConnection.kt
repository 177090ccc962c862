/*
 * Publishes the bound service into SharedState on connect, marking it active and firing any
 * pending listener once, and clears both on disconnect.
 */
package financial.atomic.transact.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import financial.atomic.binder.ServiceBinder

class TransactServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as ServiceBinder).service
            .also {
                SharedState.service = it
            }

        SharedState.active = true

        SharedState.listener
            ?.let {
                // A null service skips both the call and the clearing below, so the listener stays
                // pending.
                it(service ?: return@let)
                SharedState.listener = null
            }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        SharedState.service = null
        SharedState.active = false
    }
}
