/*
 * Handles broadcasts keyed by a "type" extra: DISMISS closes the activity, and CARD_ADDED_BY_SDK
 * passes its "data" JSON to the activity's transact as an event.
 */
package financial.atomic.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import org.json.JSONObject

class TransactReceiver(val activity: TransactActivity) : BroadcastReceiver() {
  override fun onReceive(ctx: Context?, intent: Intent?) {
    // Broadcasts without extras or without a type are ignored.
    val bundle = intent?.extras ?: return
    val type = bundle.getString("type") ?: return

    if (type == "DISMISS") {
      activity.finish()
    }

    if (type == "CARD_ADDED_BY_SDK") {
      // A missing "data" drops the event; text that is not a JSON object makes the JSONObject
      // constructor throw.
      val data = bundle.getString("data") ?: return
      activity.transact.dispatchEvent(
        Transact.Event.CARD_ADDED_BY_SDK.value, JSONObject(data)
      )
    }
  }
}
