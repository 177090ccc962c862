/*
 * Runs the GoogleWallet Cordova plugin through PluginRun under Robolectric, with the test's own
 * TapAndPayClient on the same activity to set up and inspect wallet state. exec calls an action
 * with a JSON array of arguments and returns the Results, whose await(n) waits for the n-th
 * answer. ok and text read a result's status and message. Flows that start an activity for a
 * result, wallet creation with request code 4 and card provisioning with request code 3, are
 * completed by taking the started intent from the activity's shadow and feeding a result code back
 * with receiveResult.
 */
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
    /**
     * An address with every field; the refusal test removes locality from it.
     */
    private static final String ADDRESS = "{\"name\":\"Jane Doe\",\"address\":\"1 Main St\",\"locality\":\"Springfield\","
            + "\"administrativeArea\":\"IL\",\"countryCode\":\"US\",\"postalCode\":\"62701\",\"phoneNumber\":\"5550100\"}";
    private PluginRun run;
    private TapAndPayClient wallet;

    @Before
    public void start() {
        run = new PluginRun();
        // The test's own client on the plugin's activity, used to create wallets and read tokens
        // back.
        wallet = TapAndPay.getClient(run.activity);
    }

    private PluginRun.Results exec(String action, String args) throws Exception {
        return run.exec("GoogleWallet", action, args);
    }

    /** The device's wallet app already holds a wallet. */
    private void walletExists() {
        wallet.createWallet(run.activity, 99);
        // Taking the creation request off the shadow leaves only the plugin's own starts to be
        // found later.
        shadowOf(run.activity).getNextStartedActivityForResult();
    }

    private static String card(String address) {
        // Arguments in order: card data, network name, holder name, last four digits, address
        // object.
        return "[\"opaque-card\", \"VISA\", \"Jane Doe\", \"4321\", " + address + "]";
    }

    private List<TokenInfo> addCard() throws Exception {
        exec("AddCardToWallet", card(ADDRESS));
        // Polls up to 10 seconds in 10 ms steps, since the token shows up after exec returns.
        long end = System.currentTimeMillis() + 10000;
        while (wallet.listTokens().getResult().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        return wallet.listTokens().getResult();
    }

    private PluginRun.Results createWallet(int resultCode) throws Exception {
        PluginRun.Results results = exec("IsWalletAvailable", "[]");
        PluginResult interim = results.await(1);
        // The first answer is interim and keeps the callback open while the creation activity
        // runs.
        assertTrue(ok(interim) && interim.getKeepCallback());
        ShadowActivity main = shadowOf(run.activity);
        ShadowActivity.IntentForResult creation = main.getNextStartedActivityForResult();
        assertEquals(4, creation.requestCode);
        // An empty Intent as data; only the result code decides the outcome.
        main.receiveResult(creation.intent, resultCode, new Intent());
        return results;
    }

    @Test
    public void isWalletAvailableCreatesWallet() throws Exception {
        PluginRun.Results results = createWallet(Activity.RESULT_OK);
        PluginResult created = results.await(2);
        // The second answer is also kept open, as the third follows.
        assertTrue(ok(created) && created.getKeepCallback());
        // The wallet is queried again, and the page gets its answer.
        assertEquals("true", text(results.await(3)));
        assertTrue(wallet.getActiveWalletId().isSuccessful());
    }

    @Test
    public void isWalletAvailableCreationCancelled() throws Exception {
        // A cancelled creation makes the second answer an error.
        PluginResult r = createWallet(Activity.RESULT_CANCELED).await(2);
        assertFalse(ok(r));
        assertEquals("Wallet creation failed", text(r));
    }

    @Test
    public void isWalletAvailableWithWallet() throws Exception {
        walletExists();
        // With a wallet in place, the first answer is already the final one.
        assertEquals("true", text(exec("IsWalletAvailable", "[]").await(1)));
    }

    @Test
    public void getEnrollmentData() throws Exception {
        walletExists();
        JSONObject data = new JSONObject(text(exec("GetEnrollmentData", "[]").await(1)));
        // Both ids come from the same wallet state the client reads.
        assertEquals(wallet.getActiveWalletId().getResult(), data.getString("WalletId"));
        assertEquals(wallet.getStableHardwareId().getResult(), data.getString("HardwareId"));
    }

    @Test
    public void callsInQuickSuccessionEachGetTheirOwnAnswer() throws Exception {
        walletExists();
        PluginRun.Results available = exec("IsWalletAvailable", "[]");
        PluginRun.Results enrollment = exec("GetEnrollmentData", "[]");
        // Awaited in the reverse of the calling order, showing each call's Results holds only its
        // own answer.
        assertEquals(wallet.getActiveWalletId().getResult(), new JSONObject(text(enrollment.await(1))).getString("WalletId"));
        assertEquals("true", text(available.await(1)));
    }

    @Test
    public void addCardToWalletAnswersWithTheOutcome() throws Exception {
        walletExists();
        ShadowActivity main = shadowOf(run.activity);
        // The same flow twice, once accepted and once cancelled.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            PluginRun.Results results = exec("AddCardToWallet", card(ADDRESS));
            long end = System.currentTimeMillis() + 10000;
            while (main.peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) Thread.sleep(10);
            ShadowActivity.IntentForResult provisioning = main.getNextStartedActivityForResult();
            assertEquals(3, provisioning.requestCode);
            main.receiveResult(provisioning.intent, resultCode, new Intent());
            // The answer is ok exactly when RESULT_OK came back.
            assertEquals(resultCode == Activity.RESULT_OK, ok(results.await(1)));
        }
        // An address without a required field is refused.
        PluginResult r = exec("AddCardToWallet", card(ADDRESS.replace("\"locality\":\"Springfield\",", ""))).await(1);
        // The refusal message carries the JSON error naming the missing field.
        assertEquals("PushTokenize Error - No value for locality", text(r));
    }

    @Test
    public void addCardToWallet() throws Exception {
        walletExists();
        List<TokenInfo> cards = addCard();
        assertEquals(1, cards.size());
        assertEquals("4321", cards.get(0).getFpanLastFour());
        // The holder name is kept as the portfolio name and the last four digits as the funding
        // card's.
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
        // The listing joins the token's fields with no separator: device last four, funding last
        // four, issuer name, issuer token id, holder name, default flag, two network values and
        // the token state.
        String expected = card.getDpanLastFour() + "4321" + card.getIssuerName() + card.getIssuerTokenId() + "Jane Doe"
                + card.getIsDefaultToken() + "4" + "4" + card.getTokenState();
        // Each listing starts afresh: a second one answers the same.
        assertEquals(expected, text(exec("IsCardInWallet", "[\"all\"]").await(1)));
        assertEquals(expected, text(exec("IsCardInWallet", "[\"all\"]").await(1)));
    }

    @Test
    public void isCardInWalletNeedsArgument() throws Exception {
        // An empty argument array is refused before any wallet call.
        PluginResult r = exec("IsCardInWallet", "[]").await(1);
        assertFalse(ok(r));
        assertEquals("Please supply card last 4", text(r));
    }
}
