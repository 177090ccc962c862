/*
 * Shows a strong-biometric prompt and, once the user authenticates, uses the unlocked cipher to
 * decrypt or encrypt a value passed in intent extras, returning the outcome through setResult
 * before finishing. onCreate reads the extras and the direction held by the application object,
 * builds the prompt, and authenticates with or without a CryptoObject. The callbacks run on the
 * main looper. A flag on the application object, set in onCreate and cleared in onStop, keeps a
 * second launch from stacking another prompt. Errors and exceptions end with RESULT_CANCELED.
 */
package com.brilanex.plugins.touchid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.brilanex.mobile.branch.ApplicationGlobals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricActivity extends FragmentActivity {
    private static final String LOG_TAG = "BiometricPlugin";

    private BiometricPrompt mBiometricPrompt;
    /**
     * Taken from the USE_CIPHER extra; when true, the prompt is bound to the application's cipher
     * so the success callback can call doFinal on it.
     */
    private boolean useCipher = false;
    private byte[] originalData;
    private String originalString;
    /**
     * Read from the application object rather than the intent; a null or other value falls into
     * the final else branch of onAuthenticationSucceeded.
     */
    private ApplicationGlobals.EncryptionDirection encryptionDirection = null;
    private boolean isEnrollment = false;

    private BiometricPrompt.AuthenticationCallback mAuthenticationCallback =
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, final CharSequence errString) {
                    // Pressing the negative Cancel button also arrives here, so callers get
                    // errorCode and errorString to tell a user cancel from a hardware or lockout
                    // error.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("errorCode",errorCode);
                    returnIntent.putExtra("errorString",errString.toString());
                    setResult(RESULT_CANCELED,returnIntent);
                    finish();
                }

                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    try {


                        if(encryptionDirection == ApplicationGlobals.EncryptionDirection.DECRYPT) {

                            // This is the cipher bound in onCreate, which the keystore allows to
                            // be used only after this successful authentication.
                            Cipher cipher = result.getCryptoObject().getCipher();
                            // ORIGINAL_STRING must be Base64 text. The plaintext is read back as
                            // UTF-8, the charset it was encrypted in.
                            byte[] data = cipher.doFinal(Base64.decode(originalString,Base64.DEFAULT));
                            String decryptedData = new String(data, StandardCharsets.UTF_8);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("decryptedValue", decryptedData);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }else if (encryptionDirection == ApplicationGlobals.EncryptionDirection.ENCRYPT) {

                            // Encrypts the raw ORIGINAL_DATA bytes. Base64.DEFAULT wraps lines, so
                            // 16 encrypted bytes become 24 Base64 characters plus a trailing
                            // newline.
                            Cipher cipher = result.getCryptoObject().getCipher();
                            byte[] encrypted = cipher.doFinal(originalData);
                            String encryptedData = new String(Base64.encode(encrypted,Base64.DEFAULT));
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("encryptedValue",encryptedData);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }else {
                            Log.e(LOG_TAG,"ApplicationGlobals.EncryptionDirection does not contain a valid value.");
                            Intent returnIntent = new Intent();
                            setResult(RESULT_CANCELED,returnIntent);
                            finish();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED,returnIntent);
                        finish();
                    }



                }

                // A rejected attempt, such as an unrecognised finger, leaves the prompt open for
                // retry and sets no result.
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG,"BiometricActivity OnDestroy called");
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.i(LOG_TAG,"BiometricActivity OnStop called");
        ((ApplicationGlobals)getApplication()).isBiometricAuthVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second launch while a prompt is showing finishes cancelled here without setting the
        // flag or showing a prompt. The flag is cleared only in onStop.
        if(((ApplicationGlobals)getApplication()).isBiometricAuthVisible == true){
            Log.i(LOG_TAG,"BiometricActivity OnCreate called - Biometric Auth is already visible.  Ignoring request to spawn another instance.");
            setResult(RESULT_CANCELED,new Intent());
            finish();
            return;
        }
        ((ApplicationGlobals)getApplication()).isBiometricAuthVisible = true;
        // Callbacks are posted to the main thread, so setResult and finish run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Executor executor = handler :: post;
        // Lets the window lay out beyond the screen bounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        useCipher = getIntent().getBooleanExtra("USE_CIPHER",false);
        originalData = getIntent().getByteArrayExtra("ORIGINAL_DATA");
        originalString = getIntent().getStringExtra("ORIGINAL_STRING");
        isEnrollment = getIntent().getBooleanExtra("isEnrollment", false);
        encryptionDirection = ((ApplicationGlobals)(this.getApplication())).encryptionDirection;

        mBiometricPrompt = new BiometricPrompt(BiometricActivity.this,
                executor, mAuthenticationCallback);

        BiometricPrompt.PromptInfo.Builder promptInfo;

        // Both this login prompt and the enrollment prompt allow only BIOMETRIC_STRONG, the class
        // required for CryptoObject authentication. Because device credentials are not allowed, a
        // negative button text is required.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("NORTHWIND Biometric Login")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        // The enrollment prompt replaces the login builder wholesale and differs only in title and
        // subtitle.
        if(isEnrollment == true){
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("NORTHWIND Biometric Enrollment")
                    .setSubtitle("Please provide your Biometric credential to enroll.")
                    .setNegativeButtonText("Cancel")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        }
        // With a cipher, success yields a CryptoObject. Without one, the callback's
        // getCryptoObject call hits the catch and the result is cancelled.
        if(useCipher) {
            Cipher cipher = ((ApplicationGlobals)(this.getApplication())).getCipher();
            mBiometricPrompt.authenticate(promptInfo.build(), new BiometricPrompt.CryptoObject(cipher));
        }else{
            mBiometricPrompt.authenticate(promptInfo.build());
        }

    }

}
