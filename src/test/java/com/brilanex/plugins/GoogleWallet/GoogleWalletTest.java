package com.brilanex.plugins.GoogleWallet;

import static com.brilanex.plugins.PluginRun.ok;
import static com.brilanex.plugins.PluginRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brilanex.plugins.PluginRun;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.TokenInfo;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleWalletTest {
    private static final String ADDRESS = "{\"name\":\"Jane Doe\",\"address\":\"1 Main St\",\"locality\":\"Springfield\","
            + "\"administrativeArea\":\"IL\",\"countryCode\":\"US\",\"postalCode\":\"62701\",\"phoneNumber\":\"5550100\"}";
    private PluginRun run;
    private TapAndPayClient wallet;

    @Before
    public void start() {
        run = new PluginRun();
        wallet = TapAndPay.getClient(run.activity);
    }

    private PluginRun.Results exec(String action, String args) throws Exception {
        return run.exec("GoogleWallet", action, args);
    }

    /** The device's wallet app already holds a wallet. */
    private void walletExists() {
        wallet.createWallet(run.activity, 99);
        shadowOf(run.activity).getNextStartedActivityForResult();
    }

    private List<TokenInfo> addCard() throws Exception {
        exec("AddCardToWallet", "[\"opaque-card\", \"VISA\", \"Jane Doe\", \"4321\", " + ADDRESS + "]");
        long end = System.currentTimeMillis() + 10000;
        while (wallet.listTokens().getResult().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        return wallet.listTokens().getResult();
    }

    private PluginResult createWallet(int resultCode) throws Exception {
        PluginRun.Results results = exec("IsWalletAvailable", "[]");
        PluginResult interim = results.await(1);
        assertTrue(ok(interim) && interim.getKeepCallback());
        ShadowActivity main = shadowOf(run.activity);
        ShadowActivity.IntentForResult creation = main.getNextStartedActivityForResult();
        assertEquals(4, creation.requestCode);
        main.receiveResult(creation.intent, resultCode, new Intent());
        return results.await(2);
    }

    @Test
    public void isWalletAvailableCreatesWallet() throws Exception {
        PluginResult r = createWallet(Activity.RESULT_OK);
        assertTrue(ok(r));
        assertFalse(r.getKeepCallback());
        assertTrue(wallet.getActiveWalletId().isSuccessful());
    }

    @Test
    public void isWalletAvailableCreationCancelled() throws Exception {
        PluginResult r = createWallet(Activity.RESULT_CANCELED);
        assertFalse(ok(r));
        assertEquals("Wallet creation failed", text(r));
    }

    @Test
    public void isWalletAvailableWithWallet() throws Exception {
        walletExists();
        assertEquals("true", text(exec("IsWalletAvailable", "[]").await(1)));
    }

    @Test
    public void getEnrollmentData() throws Exception {
        walletExists();
        JSONObject data = new JSONObject(text(exec("GetEnrollmentData", "[]").await(1)));
        assertEquals(wallet.getActiveWalletId().getResult(), data.getString("WalletId"));
        assertEquals(wallet.getStableHardwareId().getResult(), data.getString("HardwareId"));
    }

    @Test
    public void addCardToWallet() throws Exception {
        walletExists();
        List<TokenInfo> cards = addCard();
        assertEquals(1, cards.size());
        assertEquals("4321", cards.get(0).getFpanLastFour());
        assertEquals("Jane Doe", cards.get(0).getPortfolioName());
        assertEquals(4, cards.get(0).getNetwork());
    }

    @Test
    public void isCardInWalletFindsLast4() throws Exception {
        walletExists();
        addCard();
        assertEquals("true", text(exec("IsCardInWallet", "[\"4321\"]").await(1)));
    }

    @Test
    public void isCardInWalletAbsentCard() throws Exception {
        walletExists();
        addCard();
        PluginResult r = exec("IsCardInWallet", "[\"9999\"]").await(1);
        assertFalse(ok(r));
        assertEquals("Card with last 4 9999 NOT found.", text(r));
    }

    @Test
    public void isCardInWalletListsAll() throws Exception {
        walletExists();
        TokenInfo card = addCard().get(0);
        String expected = card.getDpanLastFour() + "4321" + card.getIssuerName() + card.getIssuerTokenId() + "Jane Doe"
                + card.getIsDefaultToken() + "4" + "4" + card.getTokenState();
        // Each listing starts afresh: a second one answers the same.
        assertEquals(expected, text(exec("IsCardInWallet", "[\"all\"]").await(1)));
        assertEquals(expected, text(exec("IsCardInWallet", "[\"all\"]").await(1)));
    }

    @Test
    public void isCardInWalletNeedsArgument() throws Exception {
        PluginResult r = exec("IsCardInWallet", "[]").await(1);
        assertFalse(ok(r));
        assertEquals("Please supply card last 4", text(r));
    }
}
