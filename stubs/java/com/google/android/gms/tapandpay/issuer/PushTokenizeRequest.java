/*
 * Stand-in for the TapAndPay SDK's push-tokenize request (the SDK is not served to this build):
 * the card an issuer asks the wallet to add, made by its Builder.
 */
package com.google.android.gms.tapandpay.issuer;

public final class PushTokenizeRequest {
    byte[] opaquePaymentCard;
    int network;
    int tokenServiceProvider;
    String displayName;
    String lastDigits;
    UserAddress userAddress;

    private PushTokenizeRequest() {
    }

    public static final class Builder {
        private final PushTokenizeRequest request = new PushTokenizeRequest();

        public Builder setOpaquePaymentCard(byte[] opaquePaymentCard) { request.opaquePaymentCard = opaquePaymentCard; return this; }
        public Builder setNetwork(int network) { request.network = network; return this; }
        public Builder setTokenServiceProvider(int tokenServiceProvider) { request.tokenServiceProvider = tokenServiceProvider; return this; }
        public Builder setDisplayName(String displayName) { request.displayName = displayName; return this; }
        public Builder setLastDigits(String lastDigits) { request.lastDigits = lastDigits; return this; }
        public Builder setUserAddress(UserAddress userAddress) { request.userAddress = userAddress; return this; }

        public PushTokenizeRequest build() {
            return request;
        }
    }
}
