package financial.atomic.transact

import android.content.ComponentName
import android.os.Looper
import android.webkit.WebView
import financial.atomic.bridge.JsBridge
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.service.SharedState
import financial.atomic.transact.service.TransactService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the device's part for the tests: a fresh process state, the OS binding TransactService,
 * the OS starting TransactActivity, and the Transact page calling its bridge.
 */
object TransactHost {
    @JvmStatic
    fun bindService() {
        SharedState.service = null
        SharedState.active = false
        SharedState.listener = null
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(TransactService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TransactService::class.java), service.onBind(null)
        )
    }

    @JvmStatic
    fun openActivity(): TransactActivity {
        idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(TransactActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    @JvmStatic
    fun present(config: Config = Config("token", listOf())): TransactActivity {
        bindService()
        Transact.present(RuntimeEnvironment.getApplication(), config)
        return openActivity()
    }

    @JvmStatic
    fun view(activity: TransactActivity): WebView = activity.transact._transact.view()

    @JvmStatic
    fun send(activity: TransactActivity, type: String, data: String?) {
        (shadowOf(view(activity)).getJavascriptInterface(JsBridge.NAME) as JsBridge).postMessage(type, data)
        idle()
    }

    @JvmStatic
    fun lastScript(activity: TransactActivity): String? = shadowOf(view(activity)).lastEvaluatedJavascript

    // Runs what is queued on the main thread, with time for the show and hide animations.
    @JvmStatic
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
