package com.brilanex.plugins.GoogleWallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.TapAndPayStatusCodes;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the native implementation for the Google Wallet Cordova plugin.
 */
public class GoogleWallet extends CordovaPlugin {
    private static final String LOG_TAG = "GoogleWallet";

    /**
     * Request codes given to TapAndPay calls that open an activity; onActivityResult routes on
     * them, so they must stay distinct.
     */
    private static final int REQUEST_CODE_PUSH_TOKENIZE = 3;
    private static final int REQUEST_CREATE_WALLET = 4;

    /**
     * Overwritten by every execute call. The runnables are given their own call's context rather
     * than reading this field at run time.
     */
    public CallbackContext globalCallbackContext = null;
    public CallbackContext createWalletCallbackContext = null;
    public CallbackContext pushTokenizeCallbackContext = null;

    private TapAndPayClient tapAndPayClient;

    private String walletId;
    private String hardwareId;
    private String tapAndPayEnv;
    private String listTokensResult;

    /**
     * The action of the latest call. GetActiveWalletId is given its own caller's action instead,
     * which decides what it does with a found wallet id: "IsWalletAvailable" replies "true",
     * "GetEnrollmentData" goes on to fetch the hardware id, and any other value sends no reply
     * from that path. createWalletMethod keeps that action while a wallet is created.
     */
    private String lastCalledMethod = "";
    private String createWalletMethod;

    /**
     * Returning true means Cordova treats the action as handled, with results delivered later from
     * TapAndPay callbacks. Returning false marks the action as unknown. While the activity is
     * finishing this returns true without ever replying.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // If the activity is finishing, return immediately
        if (this.cordova.getActivity().isFinishing()) {
            return true;
        }

        //
        // This gets us into the Google Wallet execution context.
        //
        final Context tapAndPayContext = cordova.getActivity().getApplicationContext();

        this.globalCallbackContext = callbackContext;

        // The client is rebuilt on every call from the application context rather than the
        // activity.
        tapAndPayClient = TapAndPay.getClient(tapAndPayContext);

        // If this is the first js call, go through the flow, interrogating Google Wallet.
        if (action.equals("IsWalletAvailable")) {
            // TapAndPay work is queued on Cordova's thread pool so execute returns immediately.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Unlike the other actions, this one sets lastCalledMethod inside the runnable
                    // rather than before queueing it.
                    lastCalledMethod = "IsWalletAvailable";
                    IsWalletAvailable(callbackContext);
                }
            });
            return true;
        }
        else if (action.equals("IsCardInWallet")) {
            // At least one argument is required. A value that is not exactly four characters long
            // makes ListTokens list every token instead of searching.
            if (args.length() == 0) {
                this.globalCallbackContext.error("Please supply card last 4");
                return true;
            }

            final String cardLast4 = args.getString(0);

            Log.i(LOG_TAG, "Checking wallet for card with last 4: " + cardLast4);

            lastCalledMethod = "IsCardInWallet";

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    IsCardInWallet(callbackContext, cardLast4);
                }
            });

            return true;
        }
        else if (action.equals("GetEnrollmentData")) {

            lastCalledMethod = "GetEnrollmentData";

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    GetActiveWalletId(callbackContext, "GetEnrollmentData");
                }
            });
            return true;
        }
        else if (action.equals("AddCardToWallet")) {

            lastCalledMethod = "AddCardToWallet";

            // AddCardToWallet expects five arguments in this order. A missing or mistyped argument
            // throws JSONException out of execute.
            final String encryptedCardData = args.getString(0);
            final String tokenServiceProvider = args.getString(1);
            final String cardHolderName = args.getString(2);
            final String cardLast4 = args.getString(3);
            final JSONObject address = args.getJSONObject(4);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    PushTokenize(encryptedCardData, tokenServiceProvider, cardHolderName, cardLast4, address, callbackContext);
                }
            });
            return true;
        }
        else {
            // The call made from Javascript was not handled.
            lastCalledMethod = action;
            return false;
        }
    }

    /**
     * This determines if Google Wallet is available or not.
     *
     * It is available if we get a walletId.  If there is an error, it
     * is not available.
     */
    private void IsWalletAvailable(final CallbackContext callbackContext) {

        // This will check for the walletID.
        // When complete, it should callback/trigger
        // the js to call the next method, or,
        // call the error/fail method.
        GetActiveWalletId(callbackContext, "IsWalletAvailable");

    } // END - IsWalletAvailable

    /**
     * This determines if the credit card is in the Google Wallet mobile app or not.
     */
    private void IsCardInWallet(final CallbackContext callbackContext, String cardLast4) {

        // List the tokens and look for the card
        ListTokens(callbackContext, cardLast4);

    } // END - IsCardInWallet

    /**
     * This asks Google Wallet to tell it the last 4 of the cards associated with the user's
     * Google Wallet.
     */
    private void ListTokens(final CallbackContext callbackContext, final String cardLast4) {

        Log.i(LOG_TAG, "Google Wallet -- ListTokens");

        // A Task calls its complete listener on every outcome, the failure listener only on
        // failure, and the cancel listener only on cancellation.
        tapAndPayClient.listTokens()
                .addOnCompleteListener(
                        new OnCompleteListener<List<TokenInfo>>() {
                            @Override
                            public void onComplete(@NonNull Task<List<TokenInfo>> task) {

                                Log.i(LOG_TAG, "onComplete (listTokens) - " + task.isSuccessful());

                                if (task.isSuccessful()) {
                                    List<TokenInfo> tokenInfos = task.getResult();

                                    Log.i(LOG_TAG, "onComplete (listTokens) - Number of cards found: " + tokenInfos.size());

                                    // Search mode only applies to a four-character value. A null
                                    // or other-length value returns the details of all tokens.
                                    if (cardLast4 == null || cardLast4.length() != 4) {
                                        // If no card last 4, return all card info
                                        listTokensResult = "";
                                        for (TokenInfo tokenInfo : tokenInfos) {
                                            // The fields are appended with no separator.
                                            listTokensResult += tokenInfo.getDpanLastFour();
                                            listTokensResult += tokenInfo.getFpanLastFour();
                                            listTokensResult += tokenInfo.getIssuerName();
                                            listTokensResult += tokenInfo.getIssuerTokenId();
                                            listTokensResult += tokenInfo.getPortfolioName();
                                            listTokensResult += tokenInfo.getIsDefaultToken();
                                            listTokensResult += tokenInfo.getNetwork();
                                            listTokensResult += tokenInfo.getTokenServiceProvider();
                                            listTokensResult += tokenInfo.getTokenState();
                                        }
                                        callbackContext.success(listTokensResult);
                                    } else {
                                        // If card last 4 input parameter, check list: success "true" if found, else error
                                        for (TokenInfo tokenInfo : tokenInfos) {

                                            Log.d(LOG_TAG, "Found card " + "dPanLast4: " + tokenInfo.getDpanLastFour() + " fPanLast4: " + tokenInfo.getFpanLastFour());

                                            String fpanLast4 = tokenInfo.getFpanLastFour();

                                            // Matches on the funding PAN's last four, not the
                                            // device PAN's. The first match replies "true" and
                                            // stops.
                                            if(fpanLast4.equals(cardLast4)) {
                                                Log.i(LOG_TAG, String.format("Card with last 4 %s found. Returning true to the plugin call.", cardLast4));
                                                callbackContext.success("true");
                                                return;
                                            }
                                        }

                                        Log.i(LOG_TAG, String.format("Card with last 4 %s NOT found. Returning false to the plugin call.", cardLast4));
                                        // A card that is not present is reported through the error
                                        // callback, so JavaScript sees absence as a failure.
                                        callbackContext.error(String.format("Card with last 4 %s NOT found.", cardLast4));
                                    }
                                } else {

                                    // If listTokens task was not successful, return and capture error
                                    callbackContext.error("error - " + task.getException().getMessage());
                                }

                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(LOG_TAG, "onFailure (listTokens) - " + e.getMessage());
                        callbackContext.error("error - " + e.getMessage());
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.i(LOG_TAG, "onCanceled (listTokens) - ");
                        callbackContext.error("error - canceled");
                    }
                });

    } // END - ListTokens

    /**
     * This asks Google Wallet to tell it the walletID associated with the user's Google Wallet.
     */
    private void GetActiveWalletId(final CallbackContext callbackContext, final String calledMethod) {

        Log.i(LOG_TAG, "Google Wallet -- getActiveWalletID");

        if (walletId != null && !walletId.isEmpty()) {

            if (calledMethod == "IsWalletAvailable") {
                Log.i(LOG_TAG, "SUCCESS-getActiveWalletID - walletId is already populated - " + walletId);
                callbackContext.success("true");
            } else if (calledMethod == "GetEnrollmentData") {
                GetStableHardwareId(callbackContext);
            }
            return;
        }

        tapAndPayClient.getActiveWalletId()
                .addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {

                                Log.i(LOG_TAG, "onComplete (getActiveWalletID) - " + task.isSuccessful());

                                if (task.isSuccessful()) {
                                    // Kept for later calls and for the enrollment JSON built in
                                    // GetStableHardwareId.
                                    walletId = task.getResult();
                                    Log.i(LOG_TAG, "SUCCESS-getActiveWalletID - " + walletId);

                                    if (calledMethod == "IsWalletAvailable") {
                                        Log.i(LOG_TAG, "SUCCESS-getActiveWalletID - " + walletId);
                                        callbackContext.success("true");
                                    } else if (calledMethod == "GetEnrollmentData") {
                                        GetStableHardwareId(callbackContext);
                                    }
                                } else {

                                    // If not success, check for error code - is no wallet found?
                                    Log.i(LOG_TAG, "ERROR-getActiveWalletID");
                                    ApiException apiException = ((ApiException) task.getException());
                                    final String exceptionMessage = apiException.getMessage();
                                    Log.i(LOG_TAG, exceptionMessage);

                                    // With no active wallet, an interim OK that keeps the callback
                                    // open is sent first. Wallet creation is then started with the
                                    // same context.
                                    if (apiException.getStatusCode() == TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {

                                        // Keep the js callback open while a wallet is created,
                                        // then GetActiveWalletId is called again.
                                        Log.i(LOG_TAG, "No wallet found.  Attempting to create a wallet, then call GetActiveWalletId again.");

                                        // setKeepCallback(true) lets this JavaScript callback
                                        // receive further results after this one.
                                        PluginResult interimResult = new PluginResult(PluginResult.Status.OK);
                                        interimResult.setKeepCallback(true);
                                        callbackContext.sendPluginResult(interimResult);

                                        CreateWallet(callbackContext, calledMethod);
                                    } else {
                                        callbackContext.error(exceptionMessage);
                                    }
                                }

                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(LOG_TAG, "onFailure (getActiveWalletID) - " + e.getMessage());

                        ApiException apiException = ((ApiException) e);

                        // NO_ACTIVE_WALLET is left to the complete listener, which starts wallet
                        // creation. Only other failures are reported here.
                        if (apiException.getStatusCode() != TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {
                            callbackContext.error("error" + e.getMessage());
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.i(LOG_TAG, "onCanceled (getActiveWalletID) - ");
                        callbackContext.error("error");
                    }
                });

    } // END - GetActiveWalletId

    /**
     * Stores the context and the calling action in fields, because the creation result arrives
     * later in onActivityResult. Registering this plugin as the activity-result callback is what
     * routes REQUEST_CREATE_WALLET back to it.
     */
    private void CreateWallet(final CallbackContext createWalletCallbackContext, final String calledMethod) {

        Log.i(LOG_TAG, "Google Wallet -- CreateWallet");

        this.createWalletCallbackContext = createWalletCallbackContext;
        this.createWalletMethod = calledMethod;

        this.cordova.setActivityResultCallback(this);
        tapAndPayClient.createWallet(cordova.getActivity(), REQUEST_CREATE_WALLET);

    } // END - CreateWallet

    /**
     * Replies with a JSON object {"WalletId", "HardwareId"}. walletId must already be set, which
     * GetActiveWalletId ensures before calling this.
     */
    private void GetStableHardwareId(final CallbackContext callbackContext) {

        Log.i(LOG_TAG, "Google Wallet -- GetStableHardwareId");

        tapAndPayClient.getStableHardwareId()
                .addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {

                                Log.i(LOG_TAG, "onComplete (getStableHardwareId) - " + task.isSuccessful());

                                if (task.isSuccessful()) {
                                    hardwareId = task.getResult();

                                    try {
                                        JSONObject walletEnrollmentData = new JSONObject();
                                        walletEnrollmentData.put("WalletId", walletId);
                                        walletEnrollmentData.put("HardwareId", hardwareId);

                                        Log.i(LOG_TAG, "Google Wallet -- GetStableHardwareId - returning json object - " + walletEnrollmentData.toString());
                                        callbackContext.success(walletEnrollmentData);
                                    } catch (JSONException je) {
                                        Log.i(LOG_TAG, "Google Wallet -- GetStableHardwareId JSON Exception encountered - " + je.getMessage());
                                        callbackContext.error(je.getMessage() + je.toString());
                                    }
                                } else {
                                    // A failed lookup clears any hardware id from an earlier call.
                                    hardwareId = "";
                                    Log.i(LOG_TAG, "getStableHardwareId was not successful " + task.getException());
                                    callbackContext.error("error - " + task.getException());
                                }
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(LOG_TAG, "onFailure (getStableHardwareId) - " + e.getMessage());
                        callbackContext.error("error");
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.i(LOG_TAG, "onCanceled (getStableHardwareId) - ");
                        callbackContext.error("error");
                    }
                });

    } // END - GetStableHardwareId

    /**
     * Replies with the TapAndPay environment string and also keeps it in tapAndPayEnv.
     */
    private void GetEnvironment(final CallbackContext callbackContext) {

        Log.i(LOG_TAG, "Google Wallet -- getEnvironment");

        tapAndPayClient.getEnvironment()
                .addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {

                                Log.i(LOG_TAG, "onComplete (getEnvironment) - " + task.isSuccessful());

                                if (task.isSuccessful()) {
                                    tapAndPayEnv = task.getResult();
                                    callbackContext.success(tapAndPayEnv);
                                } else {
                                    callbackContext.error("error");
                                }
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(LOG_TAG, "onFailure (getEnvironment) - " + e.getMessage());
                        callbackContext.error("error");
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.i(LOG_TAG, "onCanceled (getEnvironment) - ");
                        callbackContext.error("error");
                    }
                });

    } // END - GetEnvironment

    /**
     * Starts push provisioning of the card into Google Wallet, using the encrypted card data,
     * the token service provider ("VISA" or other), card holder name, card last 4 and address.
     */
    private void PushTokenize(String encryptedCardData, String tokenServiceProvider, String cardHolderName, String cardLast4, JSONObject address, final CallbackContext callbackContext) {
        try {
            Log.i(LOG_TAG, "pushProvision");

            // Only the exact, case-sensitive value "VISA" selects 4; every other provider string
            // selects 3. The same rule sets both networkId and tokenServiceProviderId.
            int networkId = 3;
            if (tokenServiceProvider.equals("VISA")) {
                networkId = 4;
            }

            int tokenServiceProviderId = 3;
            if (tokenServiceProvider.equals("VISA")) {
                tokenServiceProviderId = 4;
            }

            // address2 is optional and defaults to an empty string. Every other address key is
            // required: getString throws JSONException, which the catch below sends as the error.
            String address2 = "";
            if ( address.has("address2")) {
                address2 = address.getString("address2");
            }

            UserAddress userAddress =
                    UserAddress.newBuilder()
                            .setName(address.getString("name"))
                            .setAddress1(address.getString("address"))
                            // Optional
                            .setAddress2(address2)
                            .setLocality(address.getString("locality"))
                            .setAdministrativeArea(address.getString("administrativeArea"))
                            .setCountryCode(address.getString("countryCode"))
                            .setPostalCode(address.getString("postalCode"))
                            .setPhoneNumber(address.getString("phoneNumber"))
                            .build();

            PushTokenizeRequest pushTokenizeRequest =
                    new PushTokenizeRequest.Builder()
                            .setOpaquePaymentCard(encryptedCardData.getBytes(Charset.forName("UTF-8")))
                            .setNetwork(networkId)
                            .setTokenServiceProvider(tokenServiceProviderId)
                            .setDisplayName(cardHolderName)
                            .setLastDigits(cardLast4)
                            .setUserAddress(userAddress)
                            .build();

            // Opens the Google Wallet provisioning UI, tagged with REQUEST_CODE_PUSH_TOKENIZE;
            // its outcome comes back in onActivityResult.
            this.pushTokenizeCallbackContext = callbackContext;
            this.cordova.setActivityResultCallback(this);
            tapAndPayClient.pushTokenize(cordova.getActivity(), pushTokenizeRequest, REQUEST_CODE_PUSH_TOKENIZE);

        } catch (Exception e) {
            Log.i(LOG_TAG, ("PushTokenize Error - " + e.getMessage()));
            callbackContext.error("PushTokenize Error - " + e.getMessage());
        }
    }

    /**
     * Returns the message of a failed task's exception. Requires the task to have
     * failed with an ApiException.
     */
    private String GetExceptionMessage(Task task) {

        final ApiException apiException = ((ApiException) task.getException());
        return apiException.getMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult --- " + resultCode + " --- " + requestCode);
        // REQUEST_CREATE_WALLET and REQUEST_CODE_PUSH_TOKENIZE are routed here; other request
        // codes fall through with no action.
        switch (requestCode) {
            case REQUEST_CREATE_WALLET:
                if (resultCode == Activity.RESULT_OK) {
                    // Wallet was created.
                    Log.i(LOG_TAG, "Wallet creation successful");
                    // On success, an OK that keeps the callback open is sent. The wallet id is
                    // then queried again with the same context, which gets the final result.
                    PluginResult walletSuccess = new PluginResult(PluginResult.Status.OK);
                    walletSuccess.setKeepCallback(true);
                    createWalletCallbackContext.sendPluginResult(walletSuccess);

                    GetActiveWalletId(createWalletCallbackContext, createWalletMethod);
                } else {
                    Log.i(LOG_TAG, "Wallet creation failed");
                    // Any result other than RESULT_OK, including the user backing out, is reported
                    // as a failed creation.
                    createWalletCallbackContext.error("Wallet creation failed");
                }
                break;
            case REQUEST_CODE_PUSH_TOKENIZE:
                if (resultCode == Activity.RESULT_OK) {
                    pushTokenizeCallbackContext.success();
                } else {
                    pushTokenizeCallbackContext.error("Push tokenize failed");
                }
                break;
        }
    }
}
