/*
 * Sets up events and config before the optional show, then lifecycle handling.
 */
package financial.atomic.transact

internal suspend fun Transact.setupAndShow(show: Boolean) {
	setupEvents()
	setupConfig(_config)

	if (show)
		show(false)
	setupLifecycle()
}
