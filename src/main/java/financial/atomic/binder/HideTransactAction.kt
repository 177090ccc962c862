/*
 * Callable action that hides the service's current transact; when there is none, invoking it does
 * nothing.
 */
package financial.atomic.binder

import financial.atomic.transact.service.TransactService

internal class HideTransactAction(
    service: TransactService
) {
    private val service: TransactService

    init {
        this.service = service
    }

    suspend operator fun invoke() {
        this.service.transact?.hide()
    }
}
