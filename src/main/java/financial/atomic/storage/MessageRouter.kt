/*
 * Dispatches incoming JSON messages by their "type": storage reads and writes go to StorageUtils,
 * and show and hide requests toggle the transact view.
 */
package financial.atomic.storage

import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import org.json.JSONObject

class MessageRouter(val transact: Transact) {
  /**
   * No setup is done here, so calling it has no effect.
   */
  internal suspend fun init() {
  }

  // Loads axios into the page unless it is already present
  private suspend fun injectAxios(page: Page) = page.evaluate(
    "(() => {\n        if (window.axios) return\n        const script = document.createElement('script')\n        script.type = 'text/javascript'\n        script.src = 'https://cdnjs.cloudflare.com/ajax/libs/axios/0.21.1/axios.min.js'\n        document.documentElement.appendChild(script)\n    })()"
  )

  internal suspend fun handoff(message: JSONObject) {
    // A message without "type" throws JSONException; types matching no branch are ignored.
    val type = message.getString("type")
    when (type) {
      Transact.Event.STORAGE_GET.value -> {
        // A get answers with a STORAGE_RESPONSE event holding the key and value, while a put
        // stores the value and sends no reply.
        StorageUtils.storageGet(transact, message)
      }

      Transact.Event.STORAGE_PUT.value -> {
        StorageUtils.storagePut(transact, message)
      }

      Transact.Event.SHOW_VIEW.value -> {
        transact.show()
      }

      Transact.Event.HIDE_VIEW.value -> {
        transact.hide()
      }
    }
  }
}
