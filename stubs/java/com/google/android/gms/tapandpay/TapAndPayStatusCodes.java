/*
 * Stand-in for the TapAndPay SDK's status codes (the SDK is not served to this build): the one
 * code GoogleWallet reads, carried by the ApiException of a call made while this device has no
 * active wallet.
 */
package com.google.android.gms.tapandpay;

public final class TapAndPayStatusCodes {
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 1001;

    private TapAndPayStatusCodes() {
    }
}
