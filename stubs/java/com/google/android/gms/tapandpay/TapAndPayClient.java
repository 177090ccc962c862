/*
 * Stand-in for the TapAndPay SDK's client, which is not served to this build: an in-memory
 * wallet of this device. There is no active wallet until createWallet, which makes one and, like
 * the wallet app's creation screen, starts an activity for the caller's result with the given
 * request code (the caller hears RESULT_OK or a cancellation from it). pushTokenize adds a card
 * built from the request and, like the provisioning screen, starts an activity for the caller's
 * result in the same way. Answers are completed Tasks; a call that needs the wallet while there
 * is none fails with an ApiException of TAP_AND_PAY_NO_ACTIVE_WALLET.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TapAndPayClient {
    static final String ACTION_CREATE_WALLET = TapAndPayClient.class.getName() + ".CREATE_WALLET";
    static final String ACTION_PUSH_TOKENIZE = TapAndPayClient.class.getName() + ".PUSH_TOKENIZE";

    private final String stableHardwareId = UUID.randomUUID().toString();
    private final List<TokenInfo> tokens = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String activeWalletId;

    TapAndPayClient() {
    }

    public synchronized Task<List<TokenInfo>> listTokens() {
        if (activeWalletId == null) return noActiveWallet();
        return Tasks.forResult(new ArrayList<>(tokens));
    }

    public synchronized Task<String> getActiveWalletId() {
        if (activeWalletId == null) return noActiveWallet();
        return Tasks.forResult(activeWalletId);
    }

    public Task<String> getStableHardwareId() {
        return Tasks.forResult(stableHardwareId);
    }

    public Task<String> getEnvironment() {
        return Tasks.forResult("SANDBOX");
    }

    public void createWallet(Activity activity, int requestCode) {
        synchronized (this) {
            if (activeWalletId == null) activeWalletId = UUID.randomUUID().toString();
        }
        activity.startActivityForResult(new Intent(ACTION_CREATE_WALLET), requestCode);
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        synchronized (this) {
            String dpanLastFour = String.format("%04d", random.nextInt(10000));
            tokens.add(new TokenInfo(request, dpanLastFour, UUID.randomUUID().toString(), tokens.isEmpty()));
        }
        activity.startActivityForResult(new Intent(ACTION_PUSH_TOKENIZE), requestCode);
    }

    private static <T> Task<T> noActiveWallet() {
        return Tasks.forException(new ApiException(new Status(TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET, "No active wallet")));
    }
}
