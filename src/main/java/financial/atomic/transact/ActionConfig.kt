/*
 * Holds settings for one action whose id is a base64-encoded JSON object, and turns them into a
 * Config with a single action task.
 */
package financial.atomic.transact

import financial.atomic.encoding.b64Decode
import org.json.JSONObject

data class ActionConfig(
    val id: String,
    val environment: Config.Environment = Config.Environment.PRODUCTION,
    val environmentURL: String? = null,
    val theme: Config.Theme? = null,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false
) {
    /**
     * Decodes and parses id on every read; JSONObject.getString throws if the decoded JSON has no
     * type key.
     */
    val type: String
        get() = JSONObject(id.b64Decode()).getString("type")

    /**
     * The public token is also read from the decoded id, and the scope is always PAY_LINK.
     */
    fun toConfig() : Config {
        val tasks = listOf(
            Config.Task(
                action = Config.UserAction(id = id),
                product = Config.Product.ACTION
            )
        )
        return Config(
            publicToken = JSONObject(id.b64Decode()).getString("publicToken"),
            tasks = tasks,
            environment = environment,
            environmentURL = environmentURL,
            theme = theme,
            clearCookies = clearCookies,
            webContentsDebuggingEnabled = webContentsDebuggingEnabled,
            scope = Config.Scope.PAY_LINK
        )
    }
}
