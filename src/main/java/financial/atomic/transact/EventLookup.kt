/*
 * Maps a string back to its Transact.Event, throwing IllegalArgumentException when nothing
 * matches.
 */
package financial.atomic.transact

class EventLookup {
	fun byValue(value: String): Transact.Event =
		Transact.Event.values().firstOrNull { it.value == value } ?: throw IllegalArgumentException()
}
