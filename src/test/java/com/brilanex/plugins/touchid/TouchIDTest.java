/*
 * Tests the TouchID plug-in by running its actions through PluginRun on a Robolectric
 * MainActivity, with a device key store installed before each test. enrolled() sets the shadow
 * biometric and fingerprint services so the device has hardware and one fingerprint.
 * answerPrompt() then plays the BiometricActivity the plug-in starts, answers its BiometricPrompt
 * and hands the activity's result back to MainActivity. Prompted actions are read at their second
 * result, after the prompt is answered. persist() chains these steps to store credentials for
 * "member42", which the validateUser tests read back using the IVs it returned.
 */
package com.brilanex.plugins.touchid;

import static com.brilanex.plugins.PluginRun.ok;
import static com.brilanex.plugins.PluginRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;

import com.brilanex.mobile.branch.ApplicationGlobals;
import com.brilanex.plugins.PluginRun;
import com.brilanex.stubs.keystore.DeviceKeyStoreProvider;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TouchIDTest {
    /**
     * Kept so a test can invalidate a stored key through the provider, as
     * validateUserWithUnusablePasswordKey does.
     */
    private DeviceKeyStoreProvider keyStore;
    /**
     * A new PluginRun per test builds a fresh activity in its field initializer, so no plug-in
     * state carries over between tests.
     */
    private PluginRun run;
    private ApplicationGlobals app;

    @Before
    public void start() {
        // Installed before PluginRun builds the activity, so the provider is in place from the
        // activity's first start.
        keyStore = DeviceKeyStoreProvider.install();
        run = new PluginRun();
        // The application is cast to ApplicationGlobals because answerPrompt needs its getCipher()
        // for the CryptoObject.
        app = (ApplicationGlobals) run.activity.getApplication();
    }

    /**
     * Every call goes to the plug-in registered as "TouchID"; the returned Results collects what
     * that one call sends to the page.
     */
    private PluginRun.Results exec(String action, String args) throws Exception {
        return run.exec("TouchID", action, args);
    }

    /** The device: biometric hardware with one enrolled fingerprint. */
    private void enrolled() {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // Besides BiometricManager, the fingerprint feature and an enrolled fingerprint count are
        // set, so the device also looks enrolled when the fingerprint services are asked.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setDefaultFingerprints(1);
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so a meanwhile block can call exec and
     * parse JSON directly.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Answers the prompt with nothing else happening while it is open.
     */
    private void answerPrompt(boolean success) throws Exception {
        answerPrompt(success, () -> { });
    }

    /**
     * Runs the BiometricActivity that the plug-in started, then what the page does meanwhile, and
     * answers its prompt through the prompt's callback: success hands back the CryptoObject the
     * prompt was given, as the device does; otherwise the user cancels. The finished activity's
     * result goes back to MainActivity.
     */
    private void answerPrompt(boolean success, Step meanwhile) throws Exception {
        ShadowActivity main = shadowOf(run.activity);
        // Taking the next started activity consumes it, so each prompt is answered once and a
        // later call sees no leftover start.
        Intent started = main.getNextStartedActivityForResult().intent;
        // setup() runs the activity through create, start and resume, which is where it starts the
        // BiometricPrompt this method answers.
        ActivityController<BiometricActivity> bio = Robolectric.buildActivity(BiometricActivity.class, started).setup();
        // Runs while the prompt is still open, before any answer, so it sees the plug-in
        // mid-authentication.
        meanwhile.run();
        if (success) {
            // The shadow keeps the open authenticate call in a private static field; its callback
            // and executor are the ones the activity passed in.
            Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
            BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
            Executor executor = ReflectionHelpers.getField(session, "executor");
            // AuthenticationResult has no public constructor, so it is built by reflection around
            // a CryptoObject holding the application's cipher.
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(app.getCipher())),
                    ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            // The callback runs on the executor the activity gave, as the platform delivers it,
            // not on this test thread directly.
            executor.execute(() -> callback.onAuthenticationSucceeded(result));
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user");
        }
        // Idling runs the posted callback, so the activity can set its result and finish before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bio.get().isFinishing());
        // The shadow is taken before destroy so the result code and intent can still be read
        // afterwards.
        ShadowActivity shadowBio = shadowOf(bio.get());
        bio.pause().stop().destroy();
        // The same intent is passed back so MainActivity matches the result to the request the
        // plug-in made.
        main.receiveResult(started, shadowBio.getResultCode(), shadowBio.getResultIntent());
    }

    private JSONObject persist() throws Exception {
        enrolled();
        PluginRun.Results results = exec("persistCredentials", "[\"member42\"]");
        answerPrompt(true);
        return new JSONObject(text(results.await(2)));
    }

    /** validateUser's arguments: the ID, then the IVs that persistCredentials returned. */
    private static String ivs(JSONObject creds) throws Exception {
        // The order is fixed: the ID, then TouchIDIV, then PasswordIV, all read from the
        // persistCredentials answer.
        return new JSONArray().put("member42").put(creds.getString("TouchIDIV")).put(creds.getString("PasswordIV")).toString();
    }

    /**
     * Asserts the ERROR status first, then parses the message as the plug-in's JSON error object.
     */
    private static JSONObject error(PluginResult r) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        return new JSONObject(text(r));
    }

    @Test
    public void isAvailable() throws Exception {
        enrolled();
        assertTrue(ok(exec("isAvailable", "[]").await(1)));
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        // With canAuthenticate false the plug-in reports "NO HARDWARE" even though the fingerprint
        // feature is still set.
        assertEquals("NO HARDWARE", error(exec("isAvailable", "[]").await(1)).getString("ErrorCode"));
        // The shadow answers canAuthenticate with the status it is given as authenticator type.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("NOT ENROLLED", error(exec("isAvailable", "[]").await(1)).getString("ErrorCode"));
    }

    @Test
    public void getBiometricType() throws Exception {
        enrolled();
        // An enrolled device reports "TOUCH"; once canAuthenticate is false the type falls back to
        // "NONE".
        assertEquals("TOUCH", text(exec("getBiometricType", "[]").await(1)));
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertEquals("NONE", text(exec("getBiometricType", "[]").await(1)));
    }

    @Test
    public void persistCredentials() throws Exception {
        enrolled();
        PluginRun.Results results = exec("persistCredentials", "[\"member42\"]");
        // The first result keeps the callback open; without that, Results would drop the later
        // result carrying the credentials.
        assertTrue(results.await(1).getKeepCallback());
        // persistCredentials starts its prompt with request code 1954; validateUser uses 1955.
        assertEquals(1954, shadowOf(run.activity).peekNextStartedActivityForResult().requestCode);
        answerPrompt(true);
        PluginResult r = results.await(2);
        assertTrue(ok(r));
        JSONObject creds = new JSONObject(text(r));
        assertEquals("member42", creds.getString("TouchID"));
        // Only the generated password's length is fixed, at 40 characters; the other fields need
        // only be non-empty.
        assertEquals(40, creds.getString("TouchPassword").length());
        assertTrue(creds.getString("DeviceDescription").length() > 0);
        assertTrue(creds.getString("TouchIDIV").length() > 0);
        assertTrue(creds.getString("PasswordIV").length() > 0);
    }

    @Test
    public void persistCredentialsCancelledPrompt() throws Exception {
        enrolled();
        PluginRun.Results results = exec("persistCredentials", "[\"member42\"]");
        answerPrompt(false);
        JSONObject err = error(results.await(2));
        // A cancelled prompt is reported with the BiometricPrompt error code as a string and the
        // prompt's own message.
        assertEquals(String.valueOf(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED), err.getString("ErrorCode"));
        assertEquals("Authentication canceled by user", err.getString("ErrorDescription"));
    }

    @Test
    public void persistCredentialsWithEmptyIdKeepsEarlierCredentials() throws Exception {
        JSONObject creds = persist();
        PluginRun.Results results = exec("persistCredentials", "[\"\"]");
        // An empty ID fails at the first result, before any prompt is started.
        assertEquals("TouchID cannot be empty", error(results.await(1)).getString("ErrorDescription"));
        assertNull(shadowOf(run.activity).getNextStartedActivityForResult());
        // The credentials stored earlier still validate to the same password, so the rejected call
        // left them in place.
        PluginRun.Results validated = exec("validateUser", ivs(creds));
        answerPrompt(true);
        assertEquals(creds.getString("TouchPassword"), new JSONObject(text(validated.await(2))).getString("TouchPassword"));
    }

    @Test
    public void validateUser() throws Exception {
        JSONObject creds = persist();
        PluginRun.Results results = exec("validateUser", ivs(creds));
        assertEquals(1955, shadowOf(run.activity).peekNextStartedActivityForResult().requestCode);
        answerPrompt(true);
        JSONObject back = new JSONObject(text(results.await(2)));
        // validateUser returns the stored ID and the same password that persistCredentials
        // generated.
        assertEquals("member42", back.getString("TouchID"));
        assertEquals(creds.getString("TouchPassword"), back.getString("TouchPassword"));
    }

    @Test
    public void validateUserWithoutIvsDeletesCredentials() throws Exception {
        persist();
        PluginRun.Results results = exec("validateUser", "[\"member42\", \"\", \"\"]");
        // Empty IVs fail at once with "NO_IV", and afterwards the key store holds no aliases at
        // all.
        assertEquals("NO_IV", error(results.await(1)).getString("ErrorCode"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.aliases().hasMoreElements());
    }

    @Test
    public void validateUserWithUnusablePasswordKey() throws Exception {
        JSONObject creds = persist();
        // Case one: the password IV is empty while the ID IV is valid.
        String noPasswordIv = new JSONArray().put("member42").put(creds.getString("TouchIDIV")).put("").toString();
        assertEquals("MUSTREAUTH", error(exec("validateUser", noPasswordIv).await(1)).getString("ErrorCode"));
        // Case two: the password key still exists but the provider reports it invalidated.
        keyStore.invalidate("BiometricPassword");
        assertEquals("MUSTREAUTH", error(exec("validateUser", ivs(creds)).await(1)).getString("ErrorCode"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Case three: the password key is gone; all three cases answer "MUSTREAUTH" at the first
        // result.
        ks.deleteEntry("BiometricPassword");
        assertEquals("MUSTREAUTH", error(exec("validateUser", ivs(creds)).await(1)).getString("ErrorCode"));
    }

    @Test
    public void whileThePromptShowsTheFirstCallerIsAnswered() throws Exception {
        JSONObject creds = persist();
        PluginRun.Results first = exec("validateUser", ivs(creds));
        // Peeked rather than taken, so answerPrompt still finds and consumes the same started
        // intent.
        Intent started = shadowOf(run.activity).peekNextStartedActivityForResult().intent;
        answerPrompt(true, () -> {
            // A second validateUser is ignored; a second prompt activity finishes cancelled.
            assertTrue(exec("validateUser", ivs(creds)).sent.isEmpty());
            // A second BiometricActivity built from the same intent finishes at once with
            // RESULT_CANCELED.
            BiometricActivity again = Robolectric.buildActivity(BiometricActivity.class, started).setup().get();
            assertTrue(again.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        });
        // The first caller still gets the password once its prompt is answered.
        assertEquals(creds.getString("TouchPassword"), new JSONObject(text(first.await(2))).getString("TouchPassword"));
    }

    @Test
    public void hasUserData() throws Exception {
        // Before anything is stored, hasUserData answers an error whose ErrorCode is the number
        // -1.
        assertEquals(-1, error(exec("hasUserData", "[]").await(1)).getInt("ErrorCode"));
        persist();
        assertEquals("true", text(exec("hasUserData", "[]").await(1)));
    }

    @Test
    public void deleteCredentials() throws Exception {
        persist();
        // After deletion hasUserData returns to the same -1 error as on a fresh device.
        assertTrue(ok(exec("deleteCredentials", "[]").await(1)));
        assertEquals(-1, error(exec("hasUserData", "[]").await(1)).getInt("ErrorCode"));
    }

    @Test
    public void getDeviceID() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c3b7d2e48");
        // getDeviceID returns the ANDROID_ID value exactly as Settings.Secure holds it.
        assertEquals("5e1f0a9c3b7d2e48", text(exec("getDeviceID", "[]").await(1)));
    }

    @Test
    public void credentialReAuthFlag() throws Exception {
        // The flag reads "false" in a fresh app, then follows each set and remove call.
        assertEquals("false", text(exec("getCredentialReAuthValue", "[]").await(1)));
        assertTrue(ok(exec("setNeedsCredentialReAuth", "[]").await(1)));
        assertEquals("true", text(exec("getCredentialReAuthValue", "[]").await(1)));
        assertTrue(ok(exec("removeNeedsCredentialReAuth", "[]").await(1)));
        assertEquals("false", text(exec("getCredentialReAuthValue", "[]").await(1)));
    }
}
