/*
 * Declares a browser that opens, lists and closes pages with views of type T and emits events;
 * factories build one from a Muppet.
 */
package financial.atomic.muppet.inter

interface Browser<T> : Emitter<Any> {
    interface Factory<T> {
        fun create(muppet: Muppet<T>) : Browser<T>
    }

    suspend fun close()

    fun handle() : String

    suspend fun newPage(
        factory: Page.Factory<T>
    ): Page<out T>

    suspend fun newPage(): Page<out T>

    suspend fun newPage(
        factory: (Browser<T>) ->  Page<out T>
    ): Page<out T>

    fun pages() : List<Page<T>>
}
