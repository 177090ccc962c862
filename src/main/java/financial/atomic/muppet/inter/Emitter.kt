/*
 * Declares an event emitter whose handlers are suspend functions keyed by event type, given either
 * as an enum constant or as a string; each event carries an optional payload of type T.
 */
package financial.atomic.muppet.inter

import financial.atomic.muppet.Emitter.Event

interface Emitter<T> {
    suspend fun emit(event: Event<T>): Event<T>

    suspend fun <E : Enum<E>> emit(type: Enum<E>, data: T? = null) : Event<T>

    suspend fun emit(type: String, data: T? = null) : Event<T>

    /**
     * The handler may be omitted, since it defaults to null.
     */
    fun <E : Enum<E>> off(
        type: Enum<E>,
        handler: (suspend (Event<T>) -> Unit)? = null
    )

    fun off(
        type: String,
        handler: (suspend (Event<T>) -> Unit)? = null
    )

    /**
     * Returns a function of the same type that off accepts, so a caller can keep it to unregister
     * later.
     */
    fun <E : Enum<E>> on(
        type: Enum<E>,
        handler: suspend (Event<T>) -> Unit
    ) : suspend (Event<T>) -> Unit

    fun <E : Enum<E>> on(
        type: Enum<E>,
        removable: Boolean,
        handler: suspend (Event<T>) -> Unit
    ): suspend (Event<T>) -> Unit

    fun on(
        type: String,
        handler: suspend (Event<T>) -> Unit
    ) : suspend (Event<T>) -> Unit

    fun on(
        type: String,
        removable: Boolean,
        handler: suspend (Event<T>) -> Unit
    ) : suspend (Event<T>) -> Unit

    fun <E : Enum<E>> once(
        type: Enum<E>,
        handler: suspend (Event<T>) -> Unit
    ) : suspend (Event<T>) -> Unit

    fun once(
        type: String,
        handler: suspend (Event<T>) -> Unit
    ) : suspend (Event<T>) -> Unit
}
