/*
 * Stand-in for the TapAndPay SDK's token info (the SDK is not served to this build): a card in
 * this device's in-memory wallet, made by TapAndPayClient.pushTokenize from the request (its last
 * digits, network, token service provider and display name) with the device's own token number
 * and id.
 */
package com.google.android.gms.tapandpay.issuer;

public final class TokenInfo {
    private static final int STATE_ACTIVE = 1;

    private final String dpanLastFour;
    private final String fpanLastFour;
    private final String issuerTokenId;
    private final String portfolioName;
    private final boolean isDefaultToken;
    private final int network;
    private final int tokenServiceProvider;

    public TokenInfo(PushTokenizeRequest request, String dpanLastFour, String issuerTokenId, boolean isDefaultToken) {
        this.dpanLastFour = dpanLastFour;
        this.fpanLastFour = request.lastDigits;
        this.issuerTokenId = issuerTokenId;
        this.portfolioName = request.displayName;
        this.isDefaultToken = isDefaultToken;
        this.network = request.network;
        this.tokenServiceProvider = request.tokenServiceProvider;
    }

    public String getDpanLastFour() { return dpanLastFour; }
    public String getFpanLastFour() { return fpanLastFour; }
    public String getIssuerName() { return ""; }
    public String getIssuerTokenId() { return issuerTokenId; }
    public String getPortfolioName() { return portfolioName; }
    public boolean getIsDefaultToken() { return isDefaultToken; }
    public int getNetwork() { return network; }
    public int getTokenServiceProvider() { return tokenServiceProvider; }
    public int getTokenState() { return STATE_ACTIVE; }
}
