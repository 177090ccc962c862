package com.brilanex.mobile.branch;

import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.brilanex.stubs.bankserver.BankServer;
import com.brilanex.stubs.keystore.DeviceKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start run (not part of the test run): starts MainActivity under Robolectric against the
 * bank stand-in on this machine and prints what the screen holds.
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        DeviceKeyStoreProvider.install();
        BankServer bank = LocalMainActivity.useBankStandIn();

        MainActivity a = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        CountDownLatch listRead = new CountDownLatch(1);
        AsyncTask.execute(listRead::countDown);
        listRead.await(20, TimeUnit.SECONDS);
        // The launch page starts loading, as the WebView reports it to Cordova.
        WebView webView = (WebView) a.getAppView().getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);

        MenuItem selected = a.bottomNavBar.getMenu().findItem(a.bottomNavBar.getSelectedItemId());
        System.out.println("Bank stand-in:  " + bank.url("/"));
        System.out.println("Current URL:    " + a.getAppView().getUrl());
        System.out.println("Bottom bar:     " + (a.bottomNavBar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Selected item:  " + selected.getTitle());
        System.out.println("Cover view:     " + (a.recentLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        bank.stop();
    }
}
