/*
 * Stand-in for the TapAndPay SDK's entry point, which is not served to this build: an in-memory
 * wallet of this device (see TapAndPayClient). Each application context (one per device run)
 * gets its own client, so the wallet lives as long as the application.
 */
package com.google.android.gms.tapandpay;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class TapAndPay {
    private static final Map<Context, TapAndPayClient> clients = new WeakHashMap<>();

    private TapAndPay() {
    }

    public static synchronized TapAndPayClient getClient(Context context) {
        Context device = context.getApplicationContext();
        TapAndPayClient client = clients.get(device);
        if (client == null) {
            client = new TapAndPayClient();
            clients.put(device, client);
        }
        return client;
    }
}
