/*
 * Pairs a handler with its removable and once flags; equality and hashing use only the handler, so
 * set lookups and removal match by handler whatever the flags.
 */
package financial.atomic.transact

internal data class Subscription(
	val handler: suspend (Emitter.Event<Any?>) -> Unit,
	val removable: Boolean = true,
	val once: Boolean = false
) {
	override fun equals(other: Any?): Boolean =
		if (other is Subscription)
			handler == other.handler
		else
			super.equals(other)

	override fun hashCode(): Int =
		handler.hashCode()

	override fun toString(): String =
		"Item(handler=$handler, removable=$removable, once=$once)"
}
