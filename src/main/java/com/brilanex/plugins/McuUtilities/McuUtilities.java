/*
 * Dispatches Cordova actions from the web layer to native Android work: opening PDFs in an
 * external viewer, presenting the Atomic flow and relaying its audit events, showing and
 * dismissing the Zelle popup, and toggling the main activity's bottom bar. Atomic events reach
 * JavaScript only through the callback stored by the "Atomic_Channel" action, so that action has
 * to run before "showAtomic" for events to arrive. The Zelle popup lives in a static field so that
 * the static hideZelle and the bridge's sessionTag callback can both dismiss it. Every viewer or
 * Atomic launch first sets the application's SuppressCoverView flag.
 */
package com.brilanex.plugins.McuUtilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge;
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle;
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup;
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag;
import com.brilanex.mobile.branch.ApplicationGlobals;
import com.brilanex.mobile.branch.AtomicIntegration;
import com.brilanex.mobile.branch.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the Zelle bridge's tag listener, because showZelle assigns this instance to the
 * bridge's genericTag.
 */
public class McuUtilities extends CordovaPlugin implements GenericTag {
  private static final String LOG_TAG = "McuUtilities";
  private static final String CHANNEL = "Atomic_Channel";
  /**
   * Static, so it is shared across plugin instances; showZelle replaces it on each call and
   * hideZelle reads it.
   */
  public static BridgePopup zellePopup;

  /**
   * Stays null until "Atomic_Channel" runs; sendAtomicEvents catches the resulting exception and
   * logs it, so events sent before then are dropped.
   */
  private CallbackContext channelCallback;

  public int confirmResult = -1;
  /**
   * Replaced on every "showAtomic" call, and the polling runnable reads this field rather than a
   * local, so a running loop moves on to polling the newest instance.
   */
  public AtomicIntegration atomicIntegration;

  /**
   * Resolved again on every action except the channel one and used to build the FileProvider
   * authority, e.g. "com.example.app" gives "com.example.app.provider".
   */
  public String applicationId = "";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    // Returning true here keeps Cordova from reporting an invalid action, but no result is sent to
    // the callback.
    if (this.cordova.getActivity().isFinishing()) { return true; }
    final Context context = this.cordova.getActivity().getApplicationContext();

    // Only this action name is matched case-insensitively; the ones below must match exactly.
    if (action.equalsIgnoreCase(CHANNEL)) {
      LOG.d(LOG_TAG, "McuUtilities Plugin - Setting the CHANNEL callbackContext to " + callbackContext.getCallbackId());
      this.channelCallback = callbackContext;
      return true;
    }

    // Falls back to the runtime package name when the BuildConfig field is missing or blank.
    applicationId = (String) BuildHelper.getBuildConfigValue(this.cordova.getActivity(), "LIBRARY_PACKAGE_NAME");
    if (applicationId == null || applicationId.trim().isEmpty()) {
      applicationId = this.cordova.getContext().getPackageName();
    }

    if (action.equals("loadPDFfromFilepath")) {
      Log.i("Loading PDF from File:", "URL Passed in: " + args.getString(0));
      String filepath = args.getString(0);
      if (filepath.indexOf("file://") > -1) {
        filepath = filepath.substring(filepath.indexOf("file://") + "file://".length());
      }

      Log.i("Loading PDF from File:", "New file path: " + filepath);
      String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
      // Permission requests are asynchronous, so the viewer intent below is built and started
      // without waiting for the user's answer.
      requestPermission(permission);
      permission = "android.permission.READ_EXTERNAL_STORAGE";
      requestPermission(permission);

      File pdfFile = new File(filepath);
      // getUriForFile throws IllegalArgumentException when the file is not under a path the
      // provider is configured to share.
      Uri path = FileProvider.getUriForFile(context, applicationId + ".provider", pdfFile );
      Log.i("Loading PDF from File:", "URI from getUriForFile: " + path);

      Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
      pdfIntent.setDataAndType(path, "application/pdf");
      // The grant flags give the receiving viewer access to the content URI, which it could not
      // open otherwise.
      pdfIntent.setFlags(
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

      try {
        ApplicationGlobals globals = (ApplicationGlobals) this.cordova.getActivity().getApplication();
        // The flag is set before startActivity and stays set even when no viewer is installed and
        // the exception below is caught.
        globals.SuppressCoverView = true;
        this.cordova.getActivity().startActivity(pdfIntent);
      } catch (ActivityNotFoundException e) {
        Log.i("Loading PDF from File:", "Exception: " + e.getMessage());
      }

      // No plugin result is sent, whether or not a viewer opened.
      return true;
    }

    if (action.equals("loadPDFfromURL")) {

      // The string is passed through unchanged, with no FileProvider wrapping, so the viewer
      // receives whatever scheme the caller supplied.
      Uri path = Uri.parse(args.getString(0));
      Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
      Log.i("Loading PDF from URL:", String.valueOf(path));
      pdfIntent.setDataAndType(path, "application/pdf");
      pdfIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

      try {
        ApplicationGlobals globals = (ApplicationGlobals) this.cordova.getActivity().getApplication();
        globals.SuppressCoverView = true;
        this.cordova.getActivity().startActivity(pdfIntent);
      } catch (ActivityNotFoundException e) {
        Log.i("Loading PDF from URL:", "Exception: " + e.getMessage());
      }

      return true;
    }

    if(action.equals("showAtomic")) {
      
      String payload = args.getString(0);

      //Make sure the Atomic view doesnt get suppressed
      atomicIntegration = new AtomicIntegration();
      ApplicationGlobals globals = (ApplicationGlobals) this.cordova.getActivity().getApplication();
      globals.SuppressCoverView = true;
      // This boolean becomes execute's return value, and false makes Cordova report the action as
      // invalid.
      boolean presentAtomicResponse = atomicIntegration.presentAtomic(this.cordova.getContext(), payload);

      // The handler is bound to the main looper, so polling runs on the UI thread every 5000 ms
      // until the flow finishes.
      final Handler handler = new Handler(Looper.getMainLooper());
      final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            List<String> events = atomicIntegration.dumpAudits();
            if(events.size() > 0) {
              sendAtomicEvents(events);
            } else {
              Log.d(LOG_TAG,"Atomic Audit looper - no audits returned");
            }

            // Because this runs as the posted callback, nothing is pending at this point; the loop
            // ends simply because nothing is posted again.
            if(atomicIntegration.isFinished()) {
              Log.d(LOG_TAG,"Atomic Audit looper - user is finished. Shutting down loop.");
              handler.removeCallbacks(this);
            } else {
              handler.postDelayed(this, 5000);
            }
        }
      };
      Log.d(LOG_TAG,"Atomic Audit looper - setting looper to start in 5 seconds");
      handler.postDelayed(runnable, 5000);

      return presentAtomicResponse;
    }

    if(action.equals("showZelle")) {
      String jsonPayload = args.getString(0);
      Log.d(LOG_TAG,"Zelle startup string received");
      // Malformed JSON throws here, leaving execute before showZelle runs or any result is sent.
      JSONObject jsonObj = new JSONObject(jsonPayload);
      this.showZelle(jsonObj);

        // Success is reported as soon as the popup is requested, not when the user closes it; if
        // showZelle throws, this is skipped.
        PluginResult result = new PluginResult(PluginResult.Status.OK,"Success from Android");
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);

      return true;
    }

    if(action.equals("hideZelle")) {
      // Sends no result; the call is a no-op when no popup is visible.
      this.hideZelle();

      return true;
    }

    if(action.equals("showBottomBar")) {
      // Assumes the hosting activity is MainActivity; the flag is set before the bar is shown.
      MainActivity activity = (MainActivity) this.cordova.getActivity();
      activity.BottomBarEnabled = true;
      activity.showBottomNavBar();
      return true;
    }
    if(action.equals("hideBottomBar")) {
      MainActivity activity = (MainActivity) this.cordova.getActivity();
      activity.BottomBarEnabled = false;
      activity.hideBottomNavBar();
      return true;
    }

    // Returning false for unknown actions lets Cordova send its invalid-action error.
    return false;
  }

  private void sendAtomicEvents(List<String> events) {
    try {
      for(String evt : events) {
        Log.d(LOG_TAG, "About to send up Atomic audit message: " + evt);
        PluginResult result = new PluginResult(PluginResult.Status.OK, evt);
        // Keeping the callback open lets the same JavaScript handler receive every later audit
        // event.
        result.setKeepCallback(true);
        this.channelCallback.sendPluginResult(result);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG,"Error sending Atomic event through the channel", e);
    }
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
                                        int[] grantResults)
  {
    switch (requestCode)
    {
      // 99 is the request code that requestPermission uses.
      case 99:
          if (grantResults.length > 0)
          {
                int res = grantResults[0];
          }
    }
  }

  public void requestPermission(String permission) {
    if (ContextCompat.checkSelfPermission(this.cordova.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system would show a rationale, nothing is requested and no explanation is shown,
      // so the permission stays ungranted.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(), permission))
      {
        ActivityCompat.requestPermissions(this.cordova.getActivity(), new String[]{permission}, 99);
      }
    } else {
      Log.i("Permissions", permission + " already granted");
    }
  }

  public static void hideZelle() {
    // A popup that exists but is not visible is left alone.
    if(zellePopup != null && zellePopup.isVisible()) {
      Log.d(LOG_TAG,"Zelle widget visible.  Dismissing...");
      zellePopup.dismiss();
    } else {
      Log.d(LOG_TAG,"Zelle widget NOT visible. Not eligible to dismiss.");
    }
  }
  
  public void showZelle(JSONObject jsonObj) throws JSONException {
    HashMap<String, String> colors = new HashMap<>();
    colors.put("loaderColor", "#CCCCCC");
    colors.put("bgColor", "#015A9C");

    HashMap<String, String> contactsPopup = new HashMap<>();
    contactsPopup.put("title", "We would like to access your phone contacts");
    contactsPopup.put("message", "We only sync phone numbers and email addresses from your contact list to help you add and pay a new recipient in Zelle\u00ae");

    HashMap<String, String> cameraPopup = new HashMap<>();
    cameraPopup.put("title", "We would like to access your camera");
    cameraPopup.put("message", "We only access your camera to help you add and pay a new recipient in Zelle\u00ae");

    HashMap<String, String> photoPopup = new HashMap<>();
    photoPopup.put("title", "We would like to access your photos");
    photoPopup.put("message", "We only access your photos to help you add and pay a new recipient in Zelle\u00ae");

    HashMap<String, HashMap<String, String>> popups = new HashMap<>();
    popups.put("pd_contact", contactsPopup);
    popups.put("pd_camera", cameraPopup);
    popups.put("pd_gallery", photoPopup);

    // getString and getBoolean throw JSONException when baseURL, institutionId, ssoKey or
    // fi_callback is missing or of the wrong type, which leads to the dialog below.
    try {
      Zelle zelle = new Zelle(
        "Example Credit Union", //CreditUnionName
        jsonObj.getString("baseURL"), //BaseUrl
        jsonObj.getString("institutionId"), //Institution ID
        "zelle", //accentColor
        jsonObj.getString("ssoKey"), //Sessionkey
        jsonObj.getBoolean("fi_callback"), //FiCallback
        colors,
        popups,
        null); //Additional Tags

      Bridge bridge = new Bridge(this.cordova.getActivity(), zelle);
      zelle.setPreCacheContacts(true);
      // Routes the widget's session tags and value requests back to sessionTag and getValue in
      // this class.
      bridge.genericTag = this;
      zellePopup = bridge.popup();
      zellePopup.show(this.cordova.getActivity().getSupportFragmentManager(), zellePopup.getTag());
    } catch (JSONException je) {
      Log.e(LOG_TAG,"JSONException thrown while parsing json payload from plugin call.  Check webapp js to make sure all required fields are supplied.");

      AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity());
      builder.setTitle("Error loading Zelle\u00ae widget");
      builder.setMessage("Please try again later. If the problem persists, please contact the Example Credit Union Help Desk.");
      builder.setCancelable(true);

      builder.setPositiveButton(
        "Ok",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        });

      AlertDialog alert = builder.create();
      alert.show();
      // The exception is rethrown after the dialog is shown, so execute exits without sending its
      // success result.
      throw je;
    }

  }

  @Override
  public void sessionTag(String tagName) {
    Log.d(LOG_TAG,"Zelle SessionTag: " + tagName);
    // Upper-casing first makes "landing" in any letter case close the widget.
    if(tagName.toUpperCase().equals("LANDING")) {
      Log.d(LOG_TAG,"Zelle SessionTag: LANDING HIT - Closing widget");
      //Attempt to close the widget
      hideZelle();
    }

    return;
  }

  @Override
  public void getValue(String tagName) {
    Log.d(LOG_TAG,"Zelle getValue TagName: " + tagName);
    return;
  }
  
}
