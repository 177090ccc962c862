/*
 * Starts LocalMainActivity under Robolectric against the local BankServer and checks
 * MainActivity's launch page, bottom navigation bar, cover view, saved-page recovery, startup
 * error dialog and session check on resume. Before each test the hidden-list preference is pointed
 * at the BankServer and earlier preferences are cleared. Helpers build the activity, load a page
 * and then report its start to the WebView client by hand, wait for the hidden-list fetch, and run
 * a pause and resume. sessionCheckFrom combines them to show where the WebView ends up after a
 * resume with a given session cookie.
 */
package com.brilanex.mobile.branch;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import com.brilanex.stubs.bankserver.BankServer;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity appends notchHeight to this URL, and sessionTimeout=true before it when the
     * session is gone.
     */
    static final String LAUNCH = "https://apps.credit-union.example/sso/mobile/auth";
    static BankServer bank;
    /**
     * Kept so pauseAndResume can drive the lifecycle of the activity that start built.
     */
    ActivityController<LocalMainActivity> controller;

    @Before
    public void pointAtBankStandIn() throws Exception {
        bank = LocalMainActivity.useBankStandIn();
    }

    LocalMainActivity start() {
        // setup runs the activity through create, start and resume, so the launch page is already
        // loaded on return.
        controller = Robolectric.buildActivity(LocalMainActivity.class).setup();
        return controller.get();
    }

    static SystemWebView webView(MainActivity a) {
        // PageEngine extends SystemWebViewEngine, so the engine's view is a SystemWebView.
        return (SystemWebView) a.getAppView().getView();
    }

    /** The page at url starts loading, reported as the WebView reports it to Cordova's client. */
    static void pageStarts(MainActivity a, String url) {
        a.getAppView().loadUrl(url);
        // The load goes through PageEngine, which records it; the page start is then reported to
        // the client the shadow WebView holds.
        shadowOf(webView(a)).getWebViewClient().onPageStarted(webView(a), url, null);
    }

    /** The hidden list is fetched on AsyncTask's serial executor: this waits for it. */
    static void awaitHiddenList() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countdown runs only after every task
        // queued before it, the hidden-list fetch among them.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    void pauseAndResume(LocalMainActivity a) {
        controller.pause();
        // Pausing must show the cover and set AppIsPaused before the resume.
        assertEquals(View.VISIBLE, a.recentLayout.getVisibility());
        assertTrue(a.AppIsPaused);
        controller.resume();
    }

    @Test
    public void startLoadsLaunchPageAndAddsHiddenBarAndCover() {
        LocalMainActivity a = start();
        // \Q and \E quote the launch URL so its dots and question mark match literally; only the
        // height digits vary, as in ?notchHeight=48.
        assertTrue(webView(a).getUrl().matches("\\Q" + LAUNCH + "?notchHeight=\\E\\d+"));
        assertNotNull(a.bottomNavBar.getParent());
        assertEquals(View.INVISIBLE, a.bottomNavBar.getVisibility());
        // The cover is added as a child of the WebView and stays invisible until a pause.
        assertEquals(webView(a), a.recentLayout.getParent());
        assertEquals(View.INVISIBLE, a.recentLayout.getVisibility());
    }

    @Test
    public void savedMrdcPageComesBackAsCheckImageRecover() {
        // The Deposit tab's own pages are lowercase.
        for (String page : new String[] {"/sso/mobile/MRDC/PreDeposit?step=2", "/sso/mobile/mrdc/predeposit"}) {
            Bundle saved = new Bundle();
            saved.putString("recoverUrl", "https://localhost" + page);
            // Only create runs, with a bundle holding recoverUrl; both the mixed-case path with a
            // query and the lowercase path land on CheckImageRecover on the same host.
            MainActivity a = Robolectric.buildActivity(LocalMainActivity.class).create(saved).get();
            assertEquals("https://localhost/sso/mobile/MRDC/CheckImageRecover", webView(a).getUrl());
        }
    }

    /** A web-view engine whose pages cannot load, as when the device's WebView is unusable. */
    public static class UnloadableEngine extends LocalMainActivity.PageEngine {
        public UnloadableEngine(Context context, CordovaPreferences preferences) {
            super(context, preferences);
        }

        @Override
        public void loadUrl(String url, boolean clearNavigationStack) {
            // Every load fails, so the engine is made but the first page cannot load.
            throw new IllegalStateException("no WebView provider");
        }
    }

    /** A web-view engine that cannot be made, as on a device with no WebView provider. */
    public static class NoProviderEngine extends UnloadableEngine {
        public NoProviderEngine(Context context, CordovaPreferences preferences) {
            super(context, preferences);
            // Throwing after super makes construction itself fail.
            throw new IllegalStateException("no WebView provider");
        }
    }

    ActivityController<LocalMainActivity> startShowsStartupErrorDialog(Class<?> engine) {
        // loadConfig applies PREFS after setting its own webview engine, so this entry replaces
        // PageEngine for this start.
        LocalMainActivity.PREFS.put("webview", engine.getName());
        ActivityController<LocalMainActivity> c = Robolectric.buildActivity(LocalMainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Both failure kinds end in the same titled dialog.
        assertTrue(dialog.isShowing());
        assertEquals("Error encountered during startup", shadowOf(dialog).getTitle().toString());
        return c;
    }

    @Test
    public void webViewThatCannotLoadShowsStartupErrorDialog() {
        // A failing load shows the dialog.
        startShowsStartupErrorDialog(UnloadableEngine.class);
        // With no web view at all, the app still goes to the background behind the dialog.
        startShowsStartupErrorDialog(NoProviderEngine.class).pause().saveInstanceState(new Bundle()).stop();
    }

    @Test
    public void eachTabShowsLoaderThenLoadsItsSection() {
        LocalMainActivity a = start();
        pageStarts(a, "https://localhost/sso/mobile/auth?notchHeight=48");
        // Parallel arrays: each button's click should load the page at the same index.
        int[] ids = {R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_1};
        String[] pages = {"/sso/mobile/transfers/setuptransfer", "/sso/mobile/mrdc/predeposit",
                "/sso/ob/CardsPortal/Index", "/sso/ob/billpay/payeeselectionforpayment", "/sso/mobile/accounts/index"};
        for (int i = 0; i < ids.length; i++) {
            a.bottomNavBar.findViewById(ids[i]).performClick();
            List<String> loads = a.loads();
            // The last two loads are the showLoader script and then the section's page; PageEngine
            // records the script without loading it as a page.
            assertEquals(Arrays.asList("javascript:showLoader();", "https://localhost" + pages[i]),
                    loads.subList(loads.size() - 2, loads.size()));
        }
    }

    @Test
    public void pageStartHidesBarOnHiddenListElseShowsAndSelectsItem() throws Exception {
        LocalMainActivity a = start();
        // The list has to be read before the page starts, since the start decides the bar from it.
        awaitHiddenList();
        pageStarts(a, "https://localhost/sso/ob/BillPay/History");
        assertEquals(View.VISIBLE, a.bottomNavBar.getVisibility());
        // A BillPay page shows the bar and selects button_5, the bill-pay section's item.
        assertEquals(R.id.button_5, a.bottomNavBar.getSelectedItemId());
        // Selecting the page's own section keeps the page.
        assertEquals("https://localhost/sso/ob/BillPay/History", webView(a).getUrl());
        // No section page was loaded after the page itself.
        assertEquals(Arrays.asList("https://localhost/sso/ob/BillPay/History"), a.loads().subList(a.loads().size() - 1, a.loads().size()));
        pageStarts(a, "https://localhost/sso/mobile/signup/step1");
        // The signup path is on the hidden list, so the bar hides.
        assertEquals(View.INVISIBLE, a.bottomNavBar.getVisibility());
    }

    @Test
    public void hiddenListIsReadLowercasedWithoutNoteLines() throws Exception {
        LocalMainActivity a = start();
        BottomBarFactory factory = new BottomBarFactory(a, a.getAppView());
        // Calls the fetch directly on a new factory over the activity's app view and reads that
        // factory's list.
        factory.FetchAndPersistHiddenURLs();
        awaitHiddenList();
        assertEquals(Arrays.asList("file://", "/sso/mobile/auth", "/sso/mobile/signup", "/sso/mobile/challenge",
                "/sso/mobile/forgotpassword", "/sso/mobile/forgotuid", "/sso/mobile/passwordreset"), factory.hiddenURLs);
    }

    @Test
    public void coverShownOnPauseHiddenOnResume() {
        LocalMainActivity a = start();
        // pauseAndResume has already checked the paused state; after the resume the cover hides
        // and the flag clears.
        pauseAndResume(a);
        assertEquals(View.INVISIBLE, a.recentLayout.getVisibility());
        assertFalse(a.AppIsPaused);
    }

    @Test
    public void coverKeepsBarAsThePageHadIt() throws Exception {
        LocalMainActivity a = start();
        awaitHiddenList();
        // One hidden-list page and one that shows the bar, so the cover's restore is checked for
        // both visibilities.
        for (String page : new String[] {"/sso/mobile/signup/step1", "/sso/mobile/accounts/index"}) {
            pageStarts(a, "https://localhost" + page);
            int shown = a.bottomNavBar.getVisibility();
            a.showCoverView();
            // The cover always hides the bar; hideCoverView puts back the visibility the page had.
            assertEquals(View.INVISIBLE, a.bottomNavBar.getVisibility());
            a.hideCoverView();
            assertEquals(shown, a.bottomNavBar.getVisibility());
        }
    }

    @Test
    public void appIsPausedStaysSetOnExcludedPages() {
        LocalMainActivity a = start();
        // The mixed-case path still matches the lowercase hidden entry; after the resume the cover
        // hides but AppIsPaused stays true.
        pageStarts(a, "https://localhost/sso/mobile/ForgotPassword");
        pauseAndResume(a);
        assertEquals(View.INVISIBLE, a.recentLayout.getVisibility());
        assertTrue(a.AppIsPaused);
    }

    String sessionCheckFrom(String path, String cookie) throws Exception {
        LocalMainActivity a = start();
        // Clears cookies left by an earlier test so only the one set below is sent.
        CookieManager.getInstance().removeAllCookies(null);
        // No cookie is set when null is given.
        if (cookie != null) CookieManager.getInstance().setCookie(bank.url("/"), BankServer.SESSION_COOKIE + "=" + cookie);
        pageStarts(a, bank.url(path));
        pauseAndResume(a);
        // The session check runs on Cordova's thread pool and posts its outcome to the UI thread;
        // this waits for both.
        a.finishBackgroundWork();
        return webView(a).getUrl();
    }

    @Test
    public void liveSessionStaysOnPage() throws Exception {
        String page = "/sso/mobile/accounts/index";
        // signIn gives a live session, so the page stays.
        assertEquals(bank.url(page), sessionCheckFrom(page, bank.signIn()));
    }

    @Test
    public void goneSessionReloadsLaunchPageWithTimeout() throws Exception {
        // A session value the bank does not treat as live makes the resume reload the launch page
        // with sessionTimeout=true before notchHeight.
        String url = sessionCheckFrom("/sso/mobile/accounts/index", "ended");
        assertTrue(url.matches("\\Q" + LAUNCH + "?sessionTimeout=true&notchHeight=\\E\\d+"));
    }

    @Test
    public void authPageIsNotChecked() throws Exception {
        String page = "/sso/mobile/auth";
        // With no cookie at all the auth page still stays, as it is not checked.
        assertEquals(bank.url(page), sessionCheckFrom(page, null));
    }
}
