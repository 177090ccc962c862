package financial.atomic.storage

import financial.atomic.transact.Transact
import org.json.JSONException
import org.json.JSONObject

object StorageUtils {
  suspend fun storageGet(transact: Transact, obj: JSONObject) {
    val key = obj.getString("key")
    // Values that parse as JSON are sent as objects, anything else as the raw stored value
    val stored: Any? = transact._storage.get(key).let {
      try {
        // A missing key gives null, and parsing "" throws, so the value falls back to null and put
        // drops the "value" field.
        JSONObject(it ?: "")
      } catch (e: JSONException) {
        it
      }
    }
    transact.emit(
      Transact.Event.STORAGE_RESPONSE,
      JSONObject().put("key", key).put("value", stored)
    )
  }

  suspend fun storagePut(transact: Transact, obj: JSONObject) {
    val key = obj.getString("key")
    // Object values are saved as JSON text so storageGet can parse them back; other values are
    // saved as strings.
    val value = try { obj.getJSONObject("value").toString() } catch (e: JSONException) { obj.getString("value") }
    transact._storage.set(key, value)
  }
}
