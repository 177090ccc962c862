package financial.atomic.muppet

/**
 * Runs when a page starts loading: the scripts of the document left can no longer answer, so
 * evaluations still waiting for them get "null".
 */
internal class SetupJSObjectHandler(private val page: Page) : suspend (Emitter.Event<Any>) -> Unit {
    override suspend fun invoke(event: Emitter.Event<Any>) {
        page._deferrables.keys.toList().forEach { hash ->
            page._deferrables.remove(hash)?.complete("null")
        }
    }
}
