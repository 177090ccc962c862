/*
 * Holds process-wide static state: a single service connection, the current TransactService, an
 * active flag and a listener callback.
 */
package financial.atomic.transact.service;

import kotlin.jvm.functions.Function1;

public abstract class SharedState {
    public static final TransactServiceConnection connection = new TransactServiceConnection();
    public static TransactService service;
    public static boolean active;
    public static Function1 listener;
}
