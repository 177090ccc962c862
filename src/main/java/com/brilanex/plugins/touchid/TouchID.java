/*
 * Bridges Cordova page calls to Android keystore encryption that is gated by a biometric prompt.
 * persistCredentials encrypts the page's ID with a key that needs no authentication and creates a
 * random password. It then starts BiometricActivity to encrypt that password with a key that does
 * need authentication. Both ciphertexts go into one private preferences file, and the two IVs are
 * returned to the page. validateUser takes those IVs back as arguments 1 and 2, decrypts the ID
 * directly, and starts the activity again to decrypt the password. Both prompt flows answer the
 * page later from onActivityResult, through globalCallbackContext and the two return-data objects;
 * the cipher and its direction reach the activity through ApplicationGlobals.
 */
package com.brilanex.plugins.touchid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.brilanex.mobile.branch.ApplicationGlobals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchID extends CordovaPlugin
{

    /**
     * Tag for every Log call in this class.
     */
    private static final String LOG_TAG = "BiometricPlugin";
    /**
     * The same provider name is used for KeyGenerator and for KeyStore.getInstance, so the keys
     * created here are the ones loaded later.
     */
    private static final String KeystoreProvider = "AndroidKeyStore";
    /**
     * Used twice: as the keystore alias of the unauthenticated ID key and as the preferences key
     * that holds the ID ciphertext. deleteKeystoreData and hasUserData rely on both uses.
     */
    private static final String BIOMETRIC_ID_KEY = "BiometricID";
    /**
     * Likewise serves as the alias of the authentication-bound key and as the preferences key of
     * the encrypted password written in onActivityResult.
     */
    private static final String BIOMETRIC_PASSWORD_KEY = "BiometricPassword";
    /**
     * Preference that holds "true" after setNeedsCredentialReAuth and is cleared by
     * removeNeedsCredentialReAuth.
     */
    private static final String NEEDS_REAUTH_KEY = "NeedsReAuth";

    /**
     * ErrorCode that validateUser sends when both IV arguments are empty, after the stored
     * credentials are purged.
     */
    private static final String NO_IV_PROVIDED_RESPONSE = "NO_IV";
    /**
     * ErrorCode that validateUser sends when the password key cannot start a prompt.
     */
    private static final String MUST_REAUTH_RESPONSE  = "MUSTREAUTH";
    /**
     * Compared against the result of decryptData_Authenticated, whose invalidated-key branch
     * returns this same text.
     */
    private static final String DOMAINSTATE_CHANGE_KEY = "DomainStateChange";

    /*
     * Request codes for the BiometricActivity started via startActivityForResult
     *
     * Values we're using:
     *
     * 1954 - The persistCredentials method
     * 1955 - The validateUser method
     */
    private static final int REQUEST_CODE_BIOMETRIC_PERSIST = 1954;
    private static final int REQUEST_CODE_BIOMETRIC_AUTH = 1955;

    /**
     * Overwritten on every execute but a validateUser ignored while the prompt shows, so a pending
     * activity result answers whichever callback was set by the latest other call.
     */
    public CallbackContext globalCallbackContext = null;
    /**
     * Filled in two steps and then sent whole by onActivityResult. execute puts TouchID,
     * TouchPassword, DeviceDescription and TouchIDIV, and encryptData_Authenticated puts
     * PasswordIV. Keys are overwritten between calls, not cleared.
     */
    JSONObject persistCredsReturnData = new JSONObject();
    /**
     * Holds the decrypted TouchID from execute until onActivityResult adds TouchPassword and sends
     * the object.
     */
    JSONObject validateUserReturnData = new JSONObject();

    /**
     * Every branch sends its own reply and returns true. An unknown action or an exception in
     * persistCredentials returns false instead.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        //1.) Setup needed variables for future use throughout the plugin
        Context appContext = this.cordova.getActivity().getApplicationContext(); //Get your context
        // Kept so the validateUser branch can put it back when it ignores a second call.
        CallbackContext earlierCallbackContext = globalCallbackContext;
        globalCallbackContext = callbackContext;

        // Returns without any reply while the activity is closing, although the new callback has
        // already replaced the old one.
        if (this.cordova.getActivity().isFinishing()) {
            return true;
        }

        //2.) Handle the execution request.
        if (action.equals("isAvailable"))
        {
            Log.i(LOG_TAG, "isAvailable called for current user.");

            // getBiometricAuthStatus yields one of five status strings; only "AVAILABLE" leads to
            // a bare OK reply.
            String biometricStatus = getBiometricAuthStatus(appContext);
            if (biometricStatus == "AVAILABLE") {

                Log.i(LOG_TAG, "isAvailable returned AVAILABLE for current user.");
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                globalCallbackContext.sendPluginResult( result );
            }
            else {

                JSONObject retData = new JSONObject();
                // The ErrorCode is the status string from getBiometricAuthStatus, e.g. "NO HARDWARE" or
                // "NOT ENROLLED".
                retData.put("ErrorCode", biometricStatus);

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, retData.toString());
                globalCallbackContext.sendPluginResult( result );
            }
            return true;
        }
        else if (action.equals("validateUser"))
        {
            Log.i(LOG_TAG, "ValidatedUser called");

            // If already showing, ignore subsequent calls.
            if ( (( ApplicationGlobals ) this.cordova.getActivity().getApplication()).isBiometricAuthVisible == true )
            {
                // Restores the earlier callback so the open prompt's result still goes to the call
                // that opened it. This call never gets a reply.
                globalCallbackContext = earlierCallbackContext;
                Log.i(LOG_TAG, "ValidatedUser - User is already looking at the Biometric prompt.  Ignoring this call...");
                return true;
            }

            // Argument 1 is the ID's IV and argument 2 the password's IV, as returned by
            // persistCredentials under TouchIDIV and PasswordIV. Argument 0 is not read here.
            String biometricIDVal = args.getString(1);
            String passwordVal = args.getString(2);

            //If the biometricID or password args are null, let's just PURGE the keystore and move along
            if ( (biometricIDVal != "null" && !("".equals(biometricIDVal))) || (passwordVal != "null" && !("".equals(passwordVal))))
            {

                // The ID ciphertext comes from preferences. On any decryption failure the helper
                // returns null, and that null is what is put under TouchID.
                String touchIDData = decryptData_UnAuthenticated(BIOMETRIC_ID_KEY,args.getString(1), getSharedPreference(BIOMETRIC_ID_KEY));
                validateUserReturnData.put("TouchID",touchIDData);

                Log.i(LOG_TAG, "ATTEMPTING TO POP BIOMETRIC AUTH");

                String resp;
                // Only prepares the cipher and schedules the prompt. The password itself arrives
                // later in onActivityResult with request code REQUEST_CODE_BIOMETRIC_AUTH.
                resp = decryptData_Authenticated(BIOMETRIC_PASSWORD_KEY, args.getString(2), getSharedPreference(BIOMETRIC_PASSWORD_KEY));

                //The password key was permanently invalidated or cannot be used (null: no prompt was opened), so the user has to authenticate again
                if (resp == DOMAINSTATE_CHANGE_KEY || resp == null)
                {
                    // Reached when the key was invalidated, for example after new biometrics were
                    // enrolled, or when the key or IV could not be loaded. In these cases no
                    // prompt is open, so the call ends here.
                    JSONObject retData = new JSONObject();
                    retData.put("ErrorCode", MUST_REAUTH_RESPONSE);

                    PluginResult result =  new PluginResult(PluginResult.Status.ERROR, retData.toString());
                    // callbackContext and globalCallbackContext are the same object at this point.
                    callbackContext.sendPluginResult( result );
                    return true;
                }
                else //WAIT_FOR_CALLBACK: the result is delivered in onActivityResult
                {

                    // NO_RESULT with keepCallback leaves the JS callback open, so onActivityResult
                    // can send the final success or error.
                    PluginResult result =  new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    globalCallbackContext.sendPluginResult( result );
                    return true;
                }
            }
            else
            {
                //Something is wrong. If we get here, delete the keystore credentials and send the NO_IV error
                try {
                    // Failures while deleting are only printed; the NO_IV error is sent
                    // regardless.
                    deleteKeystoreData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject retData = new JSONObject();
                retData.put("ErrorCode", NO_IV_PROVIDED_RESPONSE);

                PluginResult result =  new PluginResult(PluginResult.Status.ERROR, retData.toString());
                globalCallbackContext.sendPluginResult( result );
                return true;
            }
        }
        else if (action.equals("hasUserData"))
        {
            //If the BiometricID alias is in the keystore, we have saved the enabled credentials.
            boolean status = hasUserData();

            if (status)
            {
                // Sends boolean true; a false status goes to the error branch instead.
                PluginResult result = new PluginResult(PluginResult.Status.OK, status);
                globalCallbackContext.sendPluginResult( result );
            }
            else
            {
                JSONObject retData = new JSONObject();
                // -1 is a generic code shared by several error replies in this method.
                retData.put("ErrorCode", -1);
                retData.put("ErrorDescription", "Could not retrieve TouchID");

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, retData.toString());
                globalCallbackContext.sendPluginResult(result);
            }

            return true;
        }
        else if (action.equals("getDeviceID"))
        {
            // Read from the secure settings; a null or empty value leads to the error reply.
            String deviceID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceID != null && deviceID.length() > 0) {

                PluginResult result = new PluginResult(PluginResult.Status.OK, deviceID);
                globalCallbackContext.sendPluginResult(result);

            }else{

                JSONObject retData = new JSONObject();
                retData.put("ErrorCode", -1);
                retData.put("ErrorDescription", "DeviceID could not be found");

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, retData.toString());
                globalCallbackContext.sendPluginResult(result);
            }

            return true;
        }
        //Persisting Credentials will involve two steps. The Biometric AUTH dialog will either return an error if canceled or the encrypted password.
        else if (action.equals("persistCredentials"))
        {
            String touchIDData = args.getString(0);
            // Rejected before any key is generated, so an empty ID never replaces the existing
            // keys.
            if (touchIDData == null || "".equals(touchIDData))
            {
                JSONObject retData = new JSONObject();
                retData.put("ErrorCode", -1);
                retData.put("ErrorDescription", "TouchID cannot be empty");

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, retData.toString());
                globalCallbackContext.sendPluginResult(result);
                return true;
            }
            try {

                // On success vals[0] is the Base64 ciphertext and vals[1] the Base64 IV. On
                // failure the array has one element, the error message, which is sent as the error.
                String[] vals  = encryptData_UnAuthenticated(BIOMETRIC_ID_KEY,touchIDData);
                // The array length tells the outcome: two elements mean success, and one means
                // vals[0] holds the error message.
                if (vals.length < 2)
                {
                    globalCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, vals[0]));
                    return true;
                }
                // Only the ciphertext is stored. Its IV is returned to the page as TouchIDIV and
                // has to come back as argument 1 of validateUser.
                saveSharedPreference(BIOMETRIC_ID_KEY, vals[0]);

                // The password is created here, never given by the page; the page only learns it
                // from the final reply.
                String generatedPassword = generatePassword();
                // Generates a new authentication-bound key, records PasswordIV and schedules the
                // prompt on the UI thread. Its own failures send an ERROR reply directly.
                encryptData_Authenticated(BIOMETRIC_PASSWORD_KEY,generatedPassword,true);

                // These four fields join PasswordIV, already put by the call above, in the reply
                // sent after the prompt succeeds.
                persistCredsReturnData.put("TouchID", touchIDData);
                persistCredsReturnData.put("TouchPassword", generatedPassword);
                persistCredsReturnData.put("DeviceDescription",getDeviceDescription());
                persistCredsReturnData.put("TouchIDIV", vals[1]);

                //We want to keep callback context alive.  Wait for the biometric activity to respond
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                // Keeps the JS callback open for onActivityResult, which sends either
                // persistCredsReturnData or the prompt's error.
                result.setKeepCallback(true);
                globalCallbackContext.sendPluginResult(result);
                return true;
            }
            catch (JSONException ex)
            {
                Log.e(LOG_TAG, "JSON Exception in persistCredentials: " + ex.getMessage());
                // Returning false makes Cordova report the action as invalid to the page.
                return false;
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Exception in persistCredentials: " + e.getMessage());
                return false;
            }
        }
        else if (action.equals("deleteCredentials"))
        {
            try {
                // Removes both keystore entries and their preference values; the NeedsReAuth flag
                // is left as it is.
                deleteKeystoreData();
                globalCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } catch (Exception e) {
                JSONObject retData = new JSONObject();
                retData.put("ErrorCode", -1);
                retData.put("ErrorDescription", "Could not delete credentials from keystore.");

                // Unlike the other error replies, this one sends the JSONObject itself rather than
                // its string form.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, retData);
                globalCallbackContext.sendPluginResult(result);
            }
            return true;
        }
        else if (action.equals("getBiometricType")) {
            // Always an OK reply: "TOUCH" when strong biometrics are usable or only lack
            // enrolment, and "NONE" otherwise.
            String biometricType = getBiometricAuthType( appContext );

            PluginResult result = new PluginResult(PluginResult.Status.OK, biometricType);
            globalCallbackContext.sendPluginResult(result);
            return true;
        }
        else if (action.equals("getCredentialReAuthValue"))
        {
            //first check the NeedsReAuthPreference
        try
        {    String needReAuth =  getSharedPreference(NEEDS_REAUTH_KEY);
            // A missing preference reads as "", so the reply is "false". A stored "TRUE" passes
            // the lower-cased check and is sent unchanged as "TRUE".
            if (!"true".equals(needReAuth.toLowerCase())) { needReAuth = "false"; }

            PluginResult result = new PluginResult(PluginResult.Status.OK, needReAuth);
            globalCallbackContext.sendPluginResult(result);
        } catch(Exception e ) {
            Log.e(LOG_TAG, e.getMessage());
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            globalCallbackContext.sendPluginResult(result);
        }
            return true;
        }
        else if (action.equals("setNeedsCredentialReAuth"))
        {
            // Stored as text; getCredentialReAuthValue reads it back.
            saveSharedPreference(NEEDS_REAUTH_KEY, "true");
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            globalCallbackContext.sendPluginResult(result);
            return true;
        }
        else if (action.equals("removeNeedsCredentialReAuth"))
        {
            // After removal, getCredentialReAuthValue reads "" and answers "false".
            removeSharedPreference(NEEDS_REAUTH_KEY);
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            globalCallbackContext.sendPluginResult(result);
            return true;
        }
        return false;
    }

    /**
     * Sends nothing: each caller answers the page itself.
     */
    private void deleteKeystoreData() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
    {
        // Loading with null opens the AndroidKeyStore without a stream or password, as that
        // provider expects.
        KeyStore keyStore = KeyStore.getInstance(KeystoreProvider);
        keyStore.load(null);
        keyStore.deleteEntry(BIOMETRIC_ID_KEY);
        // Both aliases are removed, so hasUserData reports false afterwards.
        keyStore.deleteEntry(BIOMETRIC_PASSWORD_KEY);


        //Also remove the alias references from prefs
        Context context = this.cordova.getActivity().getApplicationContext();
        // Same file name as saveSharedPreference, so the stored ciphertexts are removed together
        // with the keys.
        SharedPreferences settings = context.getSharedPreferences("com.brilanex.mobile.branch.PREFS",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(BIOMETRIC_ID_KEY);
        editor.remove(BIOMETRIC_PASSWORD_KEY);
        // apply writes in the background, but the values are gone from memory at once.
        editor.apply();
    }


    private boolean hasUserData()
    {
        // Only the ID alias is checked; the password key is not looked at.
        ArrayList<String> aliases = getAllAliasesInTheKeystore();

        if (aliases.contains(BIOMETRIC_ID_KEY)) return true;

        return false;
    }

    private String getBiometricAuthStatus(Context context)
     {
         BiometricManager biometricManager = BiometricManager.from(context);
         // Only sensors in the BIOMETRIC_STRONG class are considered.
         switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
             case BiometricManager.BIOMETRIC_SUCCESS:
                 Log.i(LOG_TAG, "App can authenticate using biometrics.");

                 final FingerprintManagerCompat fingerprintManager =
                         FingerprintManagerCompat.from(context);

                 // Success also requires enrolled fingerprints, so a device whose strong sensor is
                 // not a fingerprint reader reports "NOT AVAILABLE" here.
                 if (!fingerprintManager.hasEnrolledFingerprints()) {
                     Log.i(LOG_TAG, "Biometric features available on this device, but there are no fingerprints enrolled");
                     return "NOT AVAILABLE";
                 }
                 else return "AVAILABLE";

             case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                 Log.i(LOG_TAG, "No biometric features available on this device.");
                 return "NO HARDWARE";

             case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                 Log.i(LOG_TAG, "Biometric features/hardware are currently unavailable.");
                 return "HARDWARE ERROR";

             case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                 Log.i(LOG_TAG, "Biometric features/hardware are currently not enrolled.");
                 return "NOT ENROLLED";

             // Any other canAuthenticate result, such as BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
             // ends up here.
             default:
                 Log.e(LOG_TAG, "Default/fallback case. BiometricManager returned an Enum that we did not expect.");
                 return "NOT AVAILABLE";
         }
     }

    private String getBiometricAuthType(Context context)
    {
        // For example, status "NOT ENROLLED" still gives "TOUCH", while "NO HARDWARE", "HARDWARE
        // ERROR" or "NOT AVAILABLE" give "NONE".
        switch(getBiometricAuthStatus(context)) {
            case "AVAILABLE":
            case "NOT ENROLLED":
                return "TOUCH";
            default:
                return "NONE";
        }
    }

    private String getDeviceDescription()
    {
        // For example, MODEL "X1" and PRODUCT "x1prod" give "X1 (x1prod)".
        return Build.MODEL + " (" +  Build.PRODUCT + ")";
    }

    //Random 40 character password, protected by the biometric-bound key
    private String generatePassword()
    {
        // 70 symbols: 26 lower-case letters, 26 upper-case letters, 10 digits and 8 punctuation
        // marks.
        char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$^*-_".toCharArray();
        StringBuilder password = new StringBuilder();
        SecureRandom random = new SecureRandom();
        // 40 draws of nextInt(70) give 40 × log2(70), about 245 bits of randomness.
        for (int i = 0; i < 40; i++) {
            password.append(chars[random.nextInt(chars.length)]);
        }
        return password.toString();
    }

    /**
     * isEnrollment is only passed on to the activity as an extra.
     */
    private void encryptData_Authenticated(String alias, String password, Boolean isEnrollment)
    {
        try
        {
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance("AES", KeystoreProvider);

            // Reusing the alias replaces the previous password key, so a password encrypted
            // earlier can no longer be decrypted. The key requires user authentication with no
            // validity period, so every use needs a fresh biometric confirmation, and the keystore
            // invalidates the key when biometric enrolment changes.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setUserAuthenticationRequired(true)
                            .build());

            // Generated in the keystore; the key material never appears in this process, only the
            // handle.
            SecretKey key = keyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // The keystore picks a random IV during this init; the caller supplies none for
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            //Get the Initialization Vector
            byte[] iVector = cipher.getIV();

            // No charset is named, so the platform default applies, which on Android is UTF-8.
            byte[] dataToEncrypt = password.getBytes();

            //Append this onto our JSON returnobj
            persistCredsReturnData.put("PasswordIV",new String(Base64.encode(iVector, Base64.DEFAULT)));

            //Put the UI modal on the main thread.
            this.cordova.getActivity().runOnUiThread(() -> {

                // A Cipher cannot be put in an Intent, so it is left on the application object.
                // encryptionDirection tells the activity whether to encrypt or decrypt with it.
                Intent iBio = new Intent(this.cordova.getActivity().getApplicationContext(), BiometricActivity.class);
                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).setCipher(cipher);
                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).encryptionDirection = ApplicationGlobals.EncryptionDirection.ENCRYPT;
                iBio.putExtra("USE_CIPHER", true);
                // Raw bytes for encryption, unlike the Base64 text the decrypt path passes as
                // ORIGINAL_STRING.
                iBio.putExtra("ORIGINAL_DATA", dataToEncrypt);
                iBio.putExtra("isEnrollment", isEnrollment);

                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).SuppressCoverView = true;

                // Passing this plugin routes the result to onActivityResult below, with request
                // code REQUEST_CODE_BIOMETRIC_PERSIST.
                this.cordova.startActivityForResult(this, iBio, REQUEST_CODE_BIOMETRIC_PERSIST);
            });

        }
        catch (Exception e)
        {
            // Failures before the prompt is scheduled are answered here with the exception
            // message.
            Log.e(LOG_TAG, e.getMessage());
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            globalCallbackContext.sendPluginResult( result );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null Intent returns without any reply, leaving the kept callback open.
        if (data == null)
        {
            Log.w(LOG_TAG, "ON ACTIVITY RESULT - NULL DATA");
            return;
        }
        Log.d(LOG_TAG, "ON ACTIVITY RESULT - Result Code: " + resultCode );

        // Result codes other than RESULT_OK and RESULT_CANCELED get no reply in either branch.
        if (requestCode == REQUEST_CODE_BIOMETRIC_PERSIST) {
            if (resultCode == Activity.RESULT_OK) {
                //Result ok. Persist the encrypted password now.
                saveSharedPreference(BIOMETRIC_PASSWORD_KEY, data.getStringExtra("encryptedValue"));
                // The encrypted password is saved before the reply is posted, so a later
                // validateUser can read it from preferences. success also closes the kept
                // callback.
                this.cordova.getActivity().runOnUiThread(() -> {
                    globalCallbackContext.success(persistCredsReturnData.toString());
                });
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject mainObj = new JSONObject();
                try {
                    String exceptionString = data.getStringExtra("errorString");

                    // A missing errorCode extra becomes 0, sent as the string "0".
                    int errCode = data.getIntExtra("errorCode", 0);
                    mainObj.put("ErrorCode", String.valueOf(errCode));

                    mainObj.put("ErrorDescription", exceptionString);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Exception in onActivityResult - REQUEST_CODE_BIOMETRIC_PERSIST: " + e.getMessage());
                }

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, mainObj.toString());
                // ERROR without keepCallback ends the persist call.
                this.globalCallbackContext.sendPluginResult(result);
            }
        }
        else if (requestCode == REQUEST_CODE_BIOMETRIC_AUTH)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // decryptedValue is the password produced by the activity with the cipher prepared
                // in decryptData_Authenticated.
                String pass = data.getStringExtra("decryptedValue");
                try
                {
                    validateUserReturnData.put("TouchPassword", pass);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                this.cordova.getActivity().runOnUiThread(() -> {
                    // validateUserReturnData now holds both the TouchID put by execute and this
                    // TouchPassword.
                    globalCallbackContext.success(validateUserReturnData.toString());
                });
            }

            if (resultCode == Activity.RESULT_CANCELED)
            {
                try
                {
                    // Defaults to "N/A" when the activity gives no errorString.
                    String exceptionString = "N/A";
                    if (data.hasExtra("errorString"))
                        exceptionString = data.getStringExtra("errorString");

                    int errCode = data.getIntExtra("errorCode", 0);

                    JSONObject mainObj = new JSONObject();
                    try
                    {
                        mainObj.put("ErrorCode", String.valueOf(errCode));
                        mainObj.put("ErrorDescription", exceptionString);
                    }
                    catch (JSONException e)
                    {
                        Log.e(LOG_TAG, "Exception in onActivityResult - REQUEST_CODE_BIOMETRIC_PERSIST: " + e.getMessage());
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, mainObj.toString());
                    if (this.globalCallbackContext != null)
                        this.globalCallbackContext.sendPluginResult(result);
                    else
                        Log.e(LOG_TAG, "Error in REQUEST_CODE_BIOMETRIC_AUTH: globalCallbackContext was not persisted properly, so we have no channel to callback to the js bridge.  This is in the RESULT_CANCELED block, so the callback delivery isn't crucial.");
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "Exception in REQUEST_CODE_BIOMETRIC_AUTH: " + e.getMessage());
                }
            }
        }
    }

    /*
    * Encrypts the value with a new keystore key that needs no user authentication.
    * Returns the Base64 ciphertext and the Base64 IV, or only the error message on failure.
    * */
    private String[] encryptData_UnAuthenticated(String alias, String text)
    {
        try
        {
            // Two slots: the ciphertext first, then the IV.
            String[] vals = new String[2];
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance("AES", KeystoreProvider);

            // Same cipher settings as the password key but without setUserAuthenticationRequired,
            // so the key works with no prompt. Reusing the alias replaces the previous ID key.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();

            keyGenerator.init(keyGenParameterSpec);

            SecretKey key = keyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Read after init, since that is when the keystore chooses the IV.
            byte[] iVector = cipher.getIV();

            // The ID is encrypted right away because this key needs no prompt.
            byte[] encryption = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            // Base64.DEFAULT adds line breaks and a trailing newline; Base64.decode in the decrypt
            // helpers accepts them.
            vals[0] = new String(Base64.encode(encryption, Base64.DEFAULT));
            vals[1] = new String(Base64.encode(iVector, Base64.DEFAULT));

            return vals;

        }
        catch (InvalidAlgorithmParameterException e) {
            // Both catch branches return the same one-element array holding the message.
            String[] arr = new String[1];
            Log.e(LOG_TAG,e.getMessage());
            arr[0] = e.getMessage();
            return arr;
        } catch (Exception e) {
            String[] arr = new String[1];
            Log.e(LOG_TAG,e.getMessage());
            arr[0] = e.getMessage();
            return arr;
        }
    }

    /**
     * Returns "WAIT_FOR_CALLBACK" once the prompt is scheduled, the invalidated-key marker, or
     * null on any other failure. The decrypted value itself only arrives in onActivityResult.
     */
    private String decryptData_Authenticated(String alias, String encryptionIv, String encryptedString) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeystoreProvider);
            keyStore.load(null);

            // A missing alias makes getEntry return null, so the next line throws and the method
            // returns null.
            KeyStore.SecretKeyEntry encryptionKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

            SecretKey encryptionKey = encryptionKeyEntry.getSecretKey();
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            IvParameterSpec ivParams = new IvParameterSpec(Base64.decode(encryptionIv, Base64.DEFAULT));
            // For an authentication-bound key, this init is where an invalidated key throws
            // KeyPermanentlyInvalidatedException, before any prompt opens.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, ivParams);

            this.cordova.getActivity().runOnUiThread(() -> {

                Intent iBio = new Intent(this.cordova.getActivity().getApplicationContext(), BiometricActivity.class);

                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).setCipher(cipher);
                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).encryptionDirection = ApplicationGlobals.EncryptionDirection.DECRYPT;
                iBio.putExtra("USE_CIPHER", true);
                // The stored Base64 text is passed as is; it is not decoded here.
                iBio.putExtra("ORIGINAL_STRING", encryptedString);

                ((ApplicationGlobals) this.cordova.getActivity().getApplication()).SuppressCoverView = true;

                this.cordova.startActivityForResult(this, iBio, REQUEST_CODE_BIOMETRIC_AUTH);
            });

            //We have just opened a modal prompt.  We now need to wait for the BiometricPrompt to deliver us a callback
            return "WAIT_FOR_CALLBACK";
        }
        catch (KeyPermanentlyInvalidatedException ex) {
            Log.i(LOG_TAG, ex.getMessage());
            // Equals DOMAINSTATE_CHANGE_KEY, which execute turns into the MUSTREAUTH error.
            return "DomainStateChange";
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
            // execute also turns null into the MUSTREAUTH error.
            return null;
        }
    }

    /**
     * Decrypts at once with no prompt, since the ID key needs no authentication. Any failure,
     * including a missing alias or Base64 that cannot be decoded, gives null.
     */
    private String decryptData_UnAuthenticated(String alias, String encryptionIv, String encryptedString) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeystoreProvider);
            keyStore.load(null);

            KeyStore.SecretKeyEntry encryptionKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

            SecretKey encryptionKey = encryptionKeyEntry.getSecretKey();
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            IvParameterSpec ivParams = new IvParameterSpec(Base64.decode(encryptionIv, Base64.DEFAULT));
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, ivParams);
            // The ciphertext and the IV are both Base64 text, as written by
            // encryptData_UnAuthenticated.
            byte[] decryption = cipher.doFinal(Base64.decode(encryptedString, Base64.DEFAULT));

            // Decoded as UTF-8, the charset the ID was encrypted in.
            return new String(decryption, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());

            return null;
        }
    }

    private void saveSharedPreference(String key, String value)
    {
        Context context = this.cordova.getActivity().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("com.brilanex.mobile.branch.PREFS",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        editor.apply();
    }

    private String getSharedPreference(String key)
    {
        Context context = this.cordova.getActivity().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("com.brilanex.mobile.branch.PREFS",Context.MODE_PRIVATE);
        // Absent keys read as "" rather than null, which getCredentialReAuthValue relies on before
        // calling toLowerCase.
        return settings.getString(key,"");
    }

    private void removeSharedPreference(String key)
    {
        Context context = this.cordova.getActivity().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("com.brilanex.mobile.branch.PREFS",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    /**
     * Returns null, not an empty list, when the keystore cannot be loaded.
     */
    private ArrayList<String> getAllAliasesInTheKeystore()
    {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeystoreProvider);
            keyStore.load(null);
            //iterate through all the aliases in the keystore and return the list to the caller.
            return Collections.list(keyStore.aliases());
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            return null;
        }
    }
}
