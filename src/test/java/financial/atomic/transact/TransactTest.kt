/*
 * Tests the Transact SDK end to end through TransactHost: each test binds a fresh TransactService,
 * presents a Config and gets the started TransactActivity whose WebView hosts the page.
 * Page-to-native messages go through send(), which posts to the view's JsBridge and idles the main
 * looper. Answers to the page are checked as the last JavaScript the view evaluated, which
 * dispatched() builds as a window CustomEvent. Other tests drive the native side directly: back
 * keys, new windows, the process lifecycle, broadcasts, cookies and unknown events.
 */
package financial.atomic.transact

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.KeyEvent
import android.webkit.CookieManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import financial.atomic.transact.TransactHost.idle
import financial.atomic.transact.TransactHost.lastScript
import financial.atomic.transact.TransactHost.present
import financial.atomic.transact.TransactHost.send
import financial.atomic.transact.TransactHost.view
import financial.atomic.webview.NavigableWebView
import financial.atomic.webview.TransactWebView
import io.ktor.http.Cookie
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TransactTest {

    /**
     * For example, dispatched("log", "{...}") gives window.dispatchEvent(new CustomEvent("log", {
     * detail: {...} })); events without data use the detail null.
     */
    private fun dispatched(type: String, detail: String) =
        "window.dispatchEvent(new CustomEvent(\"$type\", { detail: $detail }))"

    @Test
    fun presentOpensTransactActivityOnTheEnvironmentPage() {
        // The action config is base64 JSON with a type and public token, turned into a Config by
        // toConfig().
        val activity = present(ActionConfig(Base64.encodeToString("""{"type":"a","publicToken":"pt-1"}""".toByteArray(), Base64.NO_WRAP)).toConfig())

        val view = view(activity)
        assertTrue(view is NavigableWebView)
        // The view is the first child of TransactLayout, so the page fills the activity's layout.
        assertSame(view, activity.findViewById<FrameLayout>(R.id.TransactLayout)!!.getChildAt(0))
        val url = Uri.parse(shadowOf(view).lastLoadedUrl)
        // Only scheme and host are compared, so the path and query can vary.
        assertEquals("https://transact.example", url.scheme + "://" + url.host)
        val config = JSONObject(String(Base64.decode(url.getQueryParameter("config"), Base64.DEFAULT)))
        assertEquals("pt-1", config.getString("publicToken"))
        // The scope comes out as PAY_LINK though the action JSON gives only type and publicToken.
        assertEquals("PAY_LINK", config.getString("scope"))
    }

    @Test
    fun environmentUrlReplacesTheEnvironmentAddress() {
        val activity = present(Config("token", listOf(), environmentURL = "https://local.transact.example/app"))

        // The given URL replaces the whole address, path included, and the config is still
        // appended as a query.
        assertTrue(shadowOf(view(activity)).lastLoadedUrl.startsWith("https://local.transact.example/app?config="))
    }

    @Test
    fun closeAndFinishEndTheActivityWithTheirResults() {
        val closed = present()
        // "close" finishes with RESULT_CANCELED and its reason as an extra.
        send(closed, "close", """{"reason":"zero-search-results"}""")
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
        assertEquals("zero-search-results", shadowOf(closed).resultIntent.getStringExtra("reason"))

        val finished = present()
        // "finish" finishes with RESULT_OK and the taskId as an extra.
        send(finished, "finish", """{"taskId":"t-9"}""")
        assertTrue(finished.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(finished).resultCode)
        assertEquals("t-9", shadowOf(finished).resultIntent.getStringExtra("taskId"))
    }

    @Test
    fun storagePutThenGetAnswersIntoThePage() {
        val activity = present()
        send(activity, "automation-handoff", """{"type":"storage-put","key":"k","value":{"n":1}}""")
        send(activity, "automation-handoff", """{"type":"storage-get","key":"k"}""")

        // storage-get answers with the key and the JSON value stored by the earlier storage-put.
        assertEquals(dispatched("storage-response", """{"key":"k","value":{"n":1}}"""), lastScript(activity))
    }

    @Test
    fun hideViewAndShowViewSlideTheTransactView() {
        val activity = present()
        val view = view(activity)
        // The shadow WebView takes no frame from layout; the device would give it the screen's width.
        view.right = 320
        // Hiding slides the view right by its width, off the screen; the idle in send lets the
        // animation complete.
        send(activity, "automation-handoff", """{"type":"hide-view"}""")
        assertEquals(320f, view.x)

        send(activity, "automation-handoff", """{"type":"show-view"}""")
        assertEquals(0f, view.x)
    }

    @Test
    fun relayEventComesBackIntoThePage() {
        val activity = present()
        send(activity, "log", """{"message":"step 2"}""")

        // An event the SDK just relays returns to the page with the same type and detail.
        assertEquals(dispatched("log", """{"message":"step 2"}"""), lastScript(activity))
    }

    @Test
    fun backSendsTheUrlAndStopsMovingHistoryOnceAuthenticationStarts() {
        val activity = present()
        val view = view(activity)
        shadowOf(view).pushEntryToHistory("https://transact.example/one")
        shadowOf(view).pushEntryToHistory("https://transact.example/two")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        view.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idle()
        // The first back tells the page the current URL and moves the history back once.
        assertEquals(dispatched("back", JSONObject().put("currentURL", "https://transact.example/two").toString()), lastScript(activity))
        assertEquals(1, shadowOf(view).goBackInvocations)

        // After this interaction the view stops moving history on back.
        send(activity, "interaction", """{"name":"Clicked Button To Start Authentication"}""")
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idle()
        // The page now reports the first URL, where history went, but goBack is still called only
        // once.
        assertEquals(dispatched("back", JSONObject().put("currentURL", "https://transact.example/one").toString()), lastScript(activity))
        assertEquals(1, shadowOf(view).goBackInvocations)
    }

    @Test
    fun backOnAnAuthWindowWithoutHistoryExitsAuth() {
        val activity = present()
        val view = view(activity)
        val transport = view.WebViewTransport()
        // The page opening a new window by user gesture; the transport message returns the created
        // view.
        shadowOf(view).webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        idle()
        val window = transport.webView!!
        assertTrue(window is TransactWebView)
        // The new window is a TransactWebView placed beside the main view under the same parent.
        assertSame(view.parent, window.parent)

        window.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        // Back on that window, with no history of its own, sends exit-auth with a null detail.
        assertEquals(dispatched("exit-auth", "null"), lastScript(activity))
    }

    @Test
    fun foregroundAndBackgroundReachThePage() {
        val activity = present()
        // Under Robolectric the process lifecycle is a registry the test drives by hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        idle()
        // Process start and stop reach the page as foreground and background events with no
        // detail.
        assertEquals(dispatched("foreground", "null"), lastScript(activity))
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        idle()
        assertEquals(dispatched("background", "null"), lastScript(activity))
    }

    @Test
    fun cardAddedAndDismissBroadcastsReachTheActivity() {
        val activity = present()
        val app = RuntimeEnvironment.getApplication()
        fun broadcast(type: String, data: String?) {
            // Each broadcast is limited to this app's package, with the type and data as extras.
            app.sendBroadcast(Intent(Transact.ACTION_EVENT).setPackage(app.packageName).putExtra("type", type).putExtra("data", data))
            idle()
        }

        broadcast("CARD_ADDED_BY_SDK", """{"last4":"1234"}""")
        // CARD_ADDED_BY_SDK reaches the page as card-added-by-sdk, its data passed through as the
        // detail.
        assertEquals(dispatched("card-added-by-sdk", """{"last4":"1234"}"""), lastScript(activity))
        broadcast("DISMISS", null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun belowApi33OnlyThisAppsBroadcastsReachTheActivity() {
        val sdk = Build.VERSION.SDK_INT
        // Forces the pre-API 33 branch; the finally block restores the real value so later tests
        // are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            val app = RuntimeEnvironment.getApplication()
            val permission = "${app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
            // The device grants at install the signature permission that the manifest asks for.
            assertTrue(permission in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            // The permission is granted by hand, as the device grants it at install.
            shadowOf(app).grantPermissions(permission)
            // Another app on the device with this SDK, whose host sends its own DISMISS.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
            val other = app.createPackageContext("com.example.other", 0)
            val activity = present()
            val dismiss = Intent(Transact.ACTION_EVENT).putExtra("type", "DISMISS")

            // An implicit DISMISS from another package does not finish the activity.
            other.sendBroadcast(dismiss)
            idle()
            assertFalse(activity.isFinishing)
            // The same intent limited to this app's package does finish it.
            app.sendBroadcast(dismiss.setPackage(app.packageName))
            idle()
            assertTrue(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun cookiesDefaultToThePageUrlAndSetContentLoadsStandardBase64() {
        val activity = present()
        val page = activity.transact._transact
        CookieManager.getInstance().setCookie(shadowOf(view(activity)).lastLoadedUrl, "session=s-1")
        var cookies: List<Cookie>? = null
        // Both calls run in the SDK's coroutine scope, and the idle below lets them complete.
        activity.transact._scope.launch {
            cookies = page.cookies(null)
            page.setContent("<p>Pay day?</p>")
        }
        idle()

        // With a null URL the cookies are read for the page's loaded URL, finding the cookie set
        // there.
        assertEquals(listOf("session" to "s-1"), cookies!!.map { it.name to it.value })
        // The HTML is loaded as standard base64 data that decodes back to the same text.
        assertEquals("<p>Pay day?</p>", String(Base64.decode(shadowOf(view(activity)).lastLoadData.data, Base64.DEFAULT)))
    }

    @Test
    fun unknownEventTypeIsLoggedAndDropped() {
        val activity = present()
        send(activity, "no-such-event", """{"a":1}""")

        // The unknown type is logged under TransactEvents and nothing is evaluated in the page.
        assertNotNull(ShadowLog.getLogsForTag("TransactEvents").find { it.msg == "Invalid Event Type: no-such-event" })
        assertEquals(null, lastScript(activity))
    }
}
