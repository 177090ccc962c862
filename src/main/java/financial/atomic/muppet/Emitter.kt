package financial.atomic.muppet

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Emitter of the muppet objects. Types are keyed by name, so an enum constant and its name as a
 * string reach the same handlers.
 */
open class Emitter<T> : financial.atomic.muppet.inter.Emitter<T> {
    class Event<out T>(val type: String, val data: T? = null)

    // Equality rests on the handler alone, like the transact Subscription.
    private class Subscription<T>(
        val handler: suspend (Event<T>) -> Unit,
        val removable: Boolean = true,
        val once: Boolean = false
    ) {
        override fun equals(other: Any?): Boolean = other is Subscription<*> && handler == other.handler

        override fun hashCode(): Int = handler.hashCode()
    }

    private val listeners = ConcurrentHashMap<String, MutableSet<Subscription<T>>>()

    private fun addListener(type: String, subscription: Subscription<T>): suspend (Event<T>) -> Unit {
        listeners.getOrPut(type) { Collections.newSetFromMap(ConcurrentHashMap()) }.add(subscription)
        return subscription.handler
    }

    override suspend fun emit(event: Event<T>): Event<T> {
        val subscriptions = listeners[event.type]?.iterator()
        while (subscriptions?.hasNext() == true) {
            val subscription = subscriptions.next()
            // Removed before the handler runs, so it fires at most once.
            if (subscription.once)
                subscriptions.remove()
            subscription.handler(event)
        }
        return event
    }

    override suspend fun <E : Enum<E>> emit(type: Enum<E>, data: T?): Event<T> = emit(Event(type.name, data))

    override suspend fun emit(type: String, data: T?): Event<T> = emit(Event(type, data))

    override fun <E : Enum<E>> off(type: Enum<E>, handler: (suspend (Event<T>) -> Unit)?) = off(type.name, handler)

    /**
     * With no handler, only removable subscriptions go; a given handler is removed whatever its flag.
     */
    override fun off(type: String, handler: (suspend (Event<T>) -> Unit)?) {
        if (handler == null)
            listeners[type]?.removeIf { it.removable }
        else
            listeners[type]?.remove(Subscription(handler))
    }

    override fun <E : Enum<E>> on(type: Enum<E>, handler: suspend (Event<T>) -> Unit) = on(type.name, true, handler)

    override fun <E : Enum<E>> on(type: Enum<E>, removable: Boolean, handler: suspend (Event<T>) -> Unit) =
        on(type.name, removable, handler)

    override fun on(type: String, handler: suspend (Event<T>) -> Unit) = on(type, true, handler)

    override fun on(type: String, removable: Boolean, handler: suspend (Event<T>) -> Unit) =
        addListener(type, Subscription(handler, removable))

    override fun <E : Enum<E>> once(type: Enum<E>, handler: suspend (Event<T>) -> Unit) = once(type.name, handler)

    override fun once(type: String, handler: suspend (Event<T>) -> Unit) =
        addListener(type, Subscription(handler, once = true))
}
