/*
 * Exercises McuUtilities actions through PluginRun under Robolectric. The Atomic tests open the
 * Atomic_Channel callback first, then call showAtomic and drive the TransactActivity through
 * TransactHost. Audits reach the page from a loop that posts itself on the main looper, so tick
 * advances the looper's clock to let each round run. The other tests check the intents started for
 * PDFs, the popup and error dialog, the bottom bar's flag and visibility, and that an unknown
 * action returns false.
 */
package com.brilanex.plugins.McuUtilities;

import static com.brilanex.plugins.PluginRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.brilanex.mobile.branch.ApplicationGlobals;
import com.brilanex.plugins.PluginRun;

import financial.atomic.transact.TransactHost;
import financial.atomic.transact.activity.TransactActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class McuUtilitiesTest {
    /**
     * The ssoKey value is later checked not to appear in any log line.
     */
    private static final String ZELLE = "{\"baseURL\":\"https://widget.example/\",\"institutionId\":\"inst-1\","
            + "\"ssoKey\":\"sso-1\",\"fi_callback\":true}";
    private PluginRun run;

    @Before
    public void start() {
        run = new PluginRun();
    }

    private static void tick() {
        // idleFor runs every main-looper task due within the next 5 seconds of the fake clock,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void showAtomicSendsTheAuditsOnTheChannelUntilTheFlowIsFinished() throws Exception {
        // Opened before showAtomic so its Results collects every audit sent up.
        PluginRun.Results channel = run.exec("McuUtilities", "Atomic_Channel", "[]");
        TransactHost.bindService();
        String payload = Base64.encodeToString("{\"type\":\"deposit\",\"publicToken\":\"pt-7\"}".getBytes(), Base64.NO_WRAP);
        run.exec("McuUtilities", "showAtomic", new JSONArray().put(payload).toString());
        TransactActivity transact = TransactHost.openActivity();

        TransactHost.send(transact, "launch", null);
        tick();
        assertEquals(1, channel.sent.size());
        // Each audit is sent with the callback kept, so the channel stays open for the next.
        assertTrue(channel.last().getKeepCallback());
        assertEquals("LAUNCH", new JSONObject(text(channel.last())).getString("type"));

        TransactHost.send(transact, "finish", "{\"taskId\":\"t-1\"}");
        tick();
        // The finish event is the last message sent.
        assertEquals("FINISH", new JSONObject(text(channel.last())).getString("type"));
        // The loop has stopped: a later event is no longer sent up.
        TransactHost.send(transact, "close", null);
        tick();
        tick();
        // Two ticks give the loop room to send a third message; the count stays at two.
        assertEquals(2, channel.sent.size());
    }

    @Test
    public void showAtomicWithARefusedPayloadEndsTheLoop() throws Exception {
        // An argument that is not base64 at all.
        run.exec("McuUtilities", "showAtomic", "[\"%not base64%\"]");
        tick();
        tick();
        // The loop ran once and did not post itself again.
        assertEquals(1, ShadowLog.getLogsForTag("McuUtilities").stream()
                .filter(log -> log.msg.contains("user is finished")).count());
    }

    @Test
    public void loadPdfFromFilepathOpensTheFileThroughTheFileProvider() throws Exception {
        // The file sits in the app's files directory, holding only a PDF header.
        File pdf = new File(run.activity.getFilesDir(), "statement.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes());
        }
        run.exec("McuUtilities", "loadPDFfromFilepath", new JSONArray().put("file://" + pdf.getPath()).toString());

        Intent view = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.brilanex.mobile.branch.provider/files/statement.pdf"), view.getData());
        // Opening the file also sets SuppressCoverView on the application.
        assertTrue(((ApplicationGlobals) run.activity.getApplication()).SuppressCoverView);
    }

    @Test
    public void loadPdfFromUrlOpensTheUrl() throws Exception {
        // A remote URL is opened as given, typed as a PDF.
        run.exec("McuUtilities", "loadPDFfromURL", "[\"https://docs.example/statement.pdf\"]");

        Intent view = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/statement.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void showZelleShowsThePopupAsFarAsItsHiddenValuesLetIt() throws Exception {
        PluginRun.Results results = run.exec("McuUtilities", "showZelle", new JSONArray().put(ZELLE).toString());

        // The action answers success as soon as the popup is set up.
        assertEquals("Success from Android", text(results.last()));
        // The session key is not written to the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("sso-1")));
        // The popup is kept in a static field of McuUtilities.
        assertNotNull(McuUtilities.zellePopup);
        // The popup's view stops at Color.parseColor of its background colour, a hidden value ("").
        assertThrows(StringIndexOutOfBoundsException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void showZelleWithAMissingFieldShowsTheErrorDialog() throws Exception {
        // The JSON error goes out of execute, which Cordova answers with JSON_EXCEPTION.
        assertThrows(JSONException.class,
                () -> run.exec("McuUtilities", "showZelle", "[\"{\\\"baseURL\\\":\\\"https://widget.example/\\\"}\"]"));

        // The error dialog is shown even though the exception left execute.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error loading Zelle\u00ae widget", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void showAndHideBottomBar() throws Exception {
        run.exec("McuUtilities", "showBottomBar", "[]");
        // showBottomBar sets the flag and makes the bar visible; hideBottomBar reverses both.
        assertTrue(run.activity.BottomBarEnabled);
        assertEquals(View.VISIBLE, run.activity.bottomNavBar.getVisibility());

        run.exec("McuUtilities", "hideBottomBar", "[]");
        assertFalse(run.activity.BottomBarEnabled);
        assertEquals(View.INVISIBLE, run.activity.bottomNavBar.getVisibility());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // The app view is read by reflection so execute can be called directly and its false
        // return seen.
        CordovaWebView appView = ReflectionHelpers.getField(run.activity, "appView");
        assertFalse(appView.getPluginManager().getPlugin("McuUtilities")
                .execute("noSuchAction", new JSONArray(), new PluginRun.Results(appView)));
    }
}
