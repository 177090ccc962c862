/*
 * Wraps a TransactService in an Android Binder, so whatever binds to it can reach that service
 * object through getService.
 */
package financial.atomic.binder;

import android.os.Binder;

import financial.atomic.transact.service.TransactService;

public final class ServiceBinder extends Binder {

    public final TransactService service;

    public ServiceBinder(TransactService service){
        this.service = service;
    }

    public final TransactService getService() {
        return service;
    }
}
