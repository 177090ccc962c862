package financial.atomic.transact.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.View
import financial.atomic.binder.ServiceBinder
import financial.atomic.transact.Transact

/**
 * Keeps the presented Transact and its view while TransactActivity comes and goes.
 */
class TransactService : Service() {
    val binder = ServiceBinder(this)

    var transact: Transact? = null

    var transactView: View? = null

    override fun onBind(intent: Intent?): IBinder = binder
}
