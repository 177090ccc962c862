package financial.atomic.transact

/**
 * Events are set up before config, and showing precedes lifecycle setup.
 */
internal suspend fun Transact.startLambda(show: Boolean) {
	setupEvents()
	val config = _config
	setupConfig(config)

	if (show)
		show(false)
	setupLifecycle()
}
