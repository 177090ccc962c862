/*
 * Connects a TransactActivity to a bound service. When the connection arrives, it puts the
 * service's view into the activity's layout, takes over the service's transact object, and turns
 * its CLOSE and FINISH events into an activity result before finishing. Both callbacks keep the
 * activity's bound flag in step with the connection.
 */
package financial.atomic.events

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.FrameLayout
import financial.atomic.binder.ServiceBinder
import financial.atomic.transact.R
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity

class ServiceBinding(
  private val activity: TransactActivity
) : ServiceConnection {

  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    // The cast expects a ServiceBinder; any other binder throws ClassCastException here.
    val binder = service as ServiceBinder
    val pairedService = binder.service
    val view = pairedService.transactView
    // Without a view, no listeners are attached, but bound still becomes true.
    if (view != null) {
      activity.findViewById<FrameLayout>(R.id.TransactLayout).addView(view)
      // A present view implies transact is set; otherwise the !! throws.
      activity.transact = pairedService.transact!!
      activity.transact.on(Transact.Event.CLOSE) { event ->
        val data = event.data
        val intent = Intent()
        intent.putExtra("reason", data?.optString("reason"))
        // CLOSE yields RESULT_CANCELED with "reason" and FINISH yields RESULT_OK with "taskId";
        // either extra is null when the event carries no data.
        activity.setResult(Activity.RESULT_CANCELED, intent)
        activity.finish()
      }
      activity.transact.on(Transact.Event.FINISH) { event ->
        val data = event.data
        val intent = Intent()
        intent.putExtra("taskId", data?.optString("taskId"))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
      }
    }
    activity.bound = true
  }

  override fun onServiceDisconnected(name: ComponentName?) {
    activity.bound = false
  }
}
