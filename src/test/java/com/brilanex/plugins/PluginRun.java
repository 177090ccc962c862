package com.brilanex.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brilanex.mobile.branch.LocalMainActivity;
import com.brilanex.mobile.branch.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Starts MainActivity and runs a plug-in's actions through its plug-in manager, as the page does. */
public class PluginRun {
    public final MainActivity activity = start();
    private final CordovaWebView appView = activity.getAppView();

    /** The results one call has delivered to the page, in order: none after the one that ends it. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> sent = new ArrayList<>();

        public Results(CordovaWebView webView) {
            super("TestCallback" + System.nanoTime(), webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (sent) {
                if (!isFinished()) sent.add(result);
            }
            super.sendPluginResult(result);
        }

        /** Waits (idling the main looper) until n results were delivered; returns the n-th. */
        public PluginResult await(int n) {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (sent) {
                    if (sent.size() >= n) return sent.get(n - 1);
                }
                if (System.currentTimeMillis() > end) throw new AssertionError("no result " + n + " in " + sent.size());
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }

        public PluginResult last() {
            synchronized (sent) {
                return sent.get(sent.size() - 1);
            }
        }
    }

    /** Builds the app's activity as the runs do, its hidden-list address on the bank stand-in. */
    private static MainActivity start() {
        try {
            LocalMainActivity.useBankStandIn();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(LocalMainActivity.class).setup().get();
    }

    public Results exec(String service, String action, String rawArgs) throws Exception {
        Results results = new Results(appView);
        appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(rawArgs), results);
        return results;
    }

    public static boolean ok(PluginResult r) {
        return r.getStatus() == PluginResult.Status.OK.ordinal();
    }

    public static String text(PluginResult r) {
        return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
    }
}
