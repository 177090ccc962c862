package financial.atomic.muppet.impl

import android.net.Uri
import financial.atomic.muppet.Constants
import financial.atomic.muppet.Emitter
import io.ktor.http.Cookie
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements the view-independent part of a page; subclasses drive the view.
 */
abstract class Page<T>(
    val browser: financial.atomic.muppet.inter.Browser<T>,
    val _wv: T
) : Emitter<Any>(), financial.atomic.muppet.inter.Page<T> {
    enum class Event { started, finished, locationchange, visible, progress, closed }

    private val handle = UUID.randomUUID().toString()

    // Null means every host is handled.
    private var hostAllowList: List<String>? = null

    /**
     * Background scope of the page; view work switches to the main thread itself.
     */
    val _scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Pending evaluations, keyed by the hash the script answers with.
     */
    val _deferrables = ConcurrentHashMap<Int, CompletableDeferred<String>>()

    val _jsObjectName = Constants.JS_OBJECT_NAME.value

    /**
     * Completed by the browser once [initialize] has run.
     */
    val _initialized = CompletableDeferred<Unit>()

    var _parent: Page<T>? = null

    abstract suspend fun initialize()

    /**
     * A url is handled when no allow list is set or its host is a listed host or under one.
     */
    fun handlesUrl(url: String): Boolean {
        val allowed = hostAllowList ?: return true
        val host = Uri.parse(url).host ?: return false
        return allowed.any { host == it || host.endsWith(".$it") }
    }

    override fun clearHostAllowList() {
        hostAllowList = null
    }

    override fun setHostAllowList(allowed: List<String>?) {
        hostAllowList = allowed
    }

    override fun handle(): String = handle

    /**
     * A page opened by another page has that page as parent; any other is its own parent.
     */
    override fun parent(): financial.atomic.muppet.inter.Page<T> = _parent ?: this

    /**
     * Tells the listeners (the browser among them) that the page is closed.
     */
    override fun close() {
        _scope.launch {
            emit(Event.closed, handle)
        }
    }

    override suspend fun setCookie(cookies: List<Cookie>) {
        cookies.forEach { setCookie(it) }
    }
}
