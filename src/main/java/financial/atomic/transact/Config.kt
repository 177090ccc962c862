package financial.atomic.transact

import kotlinx.serialization.Serializable

/**
 * What the Transact page is opened with; it is handed to the page as JSON.
 */
@Serializable
data class Config(
    val publicToken: String,
    val tasks: List<Task>,
    val environment: Environment = Environment.PRODUCTION,
    val environmentURL: String? = null,
    val theme: Theme? = null,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false,
    val scope: Scope? = null
) {
    /**
     * Each environment has its own page address.
     */
    @Serializable
    enum class Environment(val url: String) {
        PRODUCTION("https://transact.example")
    }

    @Serializable
    data class Theme(val brandColor: String? = null)

    @Serializable
    data class Task(
        val product: Product,
        val action: UserAction? = null
    )

    @Serializable
    data class UserAction(val id: String)

    @Serializable
    enum class Product { ACTION }

    @Serializable
    enum class Scope { PAY_LINK }

    /**
     * A task's progress as the page reports it.
     */
    @Serializable
    data class TaskStatusUpdate(
        val taskId: String = "",
        val product: Product? = null,
        val status: Status = Status.UNKNOWN,
        val failReason: String? = null
    ) {
        @Serializable
        enum class Status { PROCESSING, COMPLETED, FAILED, UNKNOWN }
    }

    /**
     * The user's authentication as the page reports it.
     */
    @Serializable
    data class TransactAuthStatusUpdate(
        val status: Status = Status.UNKNOWN,
        val company: String? = null
    ) {
        @Serializable
        enum class Status { AUTHENTICATING, AUTHENTICATED, FAILED, UNKNOWN }
    }
}
