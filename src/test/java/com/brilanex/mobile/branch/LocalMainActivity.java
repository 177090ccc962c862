package com.brilanex.mobile.branch;

import android.content.Context;
import android.os.Looper;

import com.brilanex.stubs.bankserver.BankServer;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity with a run's own preferences laid over config.xml's (as a build's config.xml
 * would set them), e.g. the hidden-list address pointed at the bank stand-in on this machine.
 */
public class LocalMainActivity extends MainActivity {
    static final Map<String, String> PREFS = new HashMap<>();
    private static BankServer bank;

    /**
     * Starts the bank stand-in on this machine once, points the hidden-list address at it and
     * clears the other preferences of an earlier run.
     */
    public static BankServer useBankStandIn() throws Exception {
        if (bank == null) bank = new BankServer();
        // The device trusts the bank's certificate; this JVM is told to trust the stand-in's.
        HttpsURLConnection.setDefaultSSLSocketFactory(bank.clientContext().getSocketFactory());
        PREFS.clear();
        PREFS.put("NoNavBarURLs", bank.url("/sso/ob/noNavBarURLs.txt"));
        return bank;
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        // The shadow WebView never finishes a page, so Cordova's load-timeout timer is left off.
        preferences.set("LoadUrlTimeoutValue", 0);
        preferences.set("webview", PageEngine.class.getName());
        for (Map.Entry<String, String> p : PREFS.entrySet()) preferences.set(p.getKey(), p.getValue());
    }

    /**
     * Cordova's system engine, keeping each URL it is given. A javascript: URL runs in the page, as
     * on a device, rather than becoming the shadow WebView's page address.
     */
    public static class PageEngine extends SystemWebViewEngine {
        final List<String> loads = new ArrayList<>();

        public PageEngine(Context context, CordovaPreferences preferences) {
            super(context, preferences);
        }

        @Override
        public void loadUrl(String url, boolean clearNavigationStack) {
            loads.add(url);
            if (!url.startsWith("javascript:")) super.loadUrl(url, clearNavigationStack);
        }
    }

    List<String> loads() {
        return ((PageEngine) appView.getEngine()).loads;
    }

    /** Waits for the work handed to Cordova's thread pool, then runs what it posted to the UI. */
    void finishBackgroundWork() throws InterruptedException {
        ExecutorService pool = cordovaInterface.getThreadPool();
        pool.shutdown();
        pool.awaitTermination(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
