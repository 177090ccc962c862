/*
 * Keeps a registry of suspend handlers per event type and runs them when an event of that type is
 * emitted. The on and once overloads wrap a handler in a Subscription stored under the type
 * string, with enum types using their name. They return the handler so it can later be passed to
 * off. emit walks the set for the event's type in no guaranteed order and returns the event. off
 * removes either one handler or every removable subscription of a type.
 */
@file:Suppress("UNCHECKED_CAST")

package financial.atomic.transact

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class Emitter<T> {
	class Event<out T>(val type: String, val data: T? = null)

	// Handlers of every event type share one untyped store; emit passes each one an Event<T>
	private val listeners = ConcurrentHashMap<String, MutableSet<Subscription>>()

	private fun addListener(type: String, subscription: Subscription): suspend (Event<T>) -> Unit {
		/**
		 * The concurrent-backed set lets emit and off remove through iterators; since Subscription
		 * equality compares only handlers, registering the same handler twice keeps one entry.
		 */
		val subscriptions = listeners.getOrPut(type) { Collections.newSetFromMap(ConcurrentHashMap()) }
		subscriptions.add(subscription)

		return subscription.handler
	}

	fun on(type: String, removable: Boolean, handler: suspend (Event<T>) -> Unit) =
		addListener(type, Subscription(handler = handler as suspend (Event<Any?>) -> Unit, removable = removable))

	fun <E: Enum<E>> on(type: E, removable: Boolean, handler: suspend (Event<T>) -> Unit) =
		addListener(type.name, Subscription(handler = handler as suspend (Event<Any?>) -> Unit, removable = removable))

	fun on(type: String, handler: suspend (Event<T>) -> Unit) =
		addListener(type, Subscription(handler as suspend (Event<Any?>) -> Unit))

	fun <E: Enum<E>> on(type: E, handler: suspend (Event<T>) -> Unit) =
		addListener(type.name, Subscription(handler as suspend (Event<Any?>) -> Unit))

	fun once(type: String, handler: suspend (Event<T>) -> Unit) =
		addListener(type, Subscription(handler = handler as suspend (Event<Any?>) -> Unit, once = true))

	fun <E: Enum<E>> once(type: E, handler: suspend (Event<T>) -> Unit) =
		once(type.name, handler)

	suspend fun emit(type: String, data: T? = null) =
		emit(Event(type, data))

	suspend fun <E: Enum<E>> emit(type: E, data: T? = null) =
		emit(Event(type.name, data))

	suspend fun emit(event: Event<T>): Event<T> {
		val subscriptions = listeners[event.type]?.iterator()
		while (subscriptions?.hasNext() == true) {
			val subscription = subscriptions.next()

			// Removing before the call means a handler that re-emits its own type cannot reach
			// itself again.
			if (subscription.once)
				subscriptions.remove()

			subscription.handler(event)
		}

		return event
	}

	/**
	 * Without a handler, non-removable subscriptions survive; with one, matching goes by handler
	 * alone, ignoring flags.
	 */
	fun off(type: String, handler: (suspend (Event<T>) -> Unit)? = null) {
		if (handler == null) {
			val iterator = listeners[type]?.iterator()
			while (iterator?.hasNext() == true) {
				val subscription = iterator.next()
				if (subscription.removable)
					iterator.remove()
			}
		} else
			listeners[type]?.remove(Subscription(handler as suspend (Event<Any?>) -> Unit))
	}

	fun <E: Enum<E>> off(type: E, handler: (suspend (Event<T>) -> Unit)? = null) =
		off(type.name, handler)
}
