package com.brilanex.mobile.branch;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import financial.atomic.transact.ActionConfig;
import financial.atomic.transact.Config;
import financial.atomic.transact.Transact;
import financial.atomic.transact.receiver.TransactBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the payroll-connect flow for an action and keeps, as JSON texts {type, data}, the events
 * it sends until McuUtilities collects them.
 */
public class AtomicIntegration {
  private static final String LOG_TAG = "AtomicIntegration";
  // Decoded updates are recorded with every field, defaults included.
  private static final Json JSON = JsonKt.Json(Json.Default, builder -> {
    builder.setEncodeDefaults(true);
    return Unit.INSTANCE;
  });

  private final List<String> audits = new ArrayList<>();
  private volatile boolean finished = false;

  /**
   * The payload is the action id (base64 JSON); false when it cannot be decoded.
   */
  public boolean presentAtomic(Context context, String payload) {
    Config config;
    try {
      config = new ActionConfig(payload, Config.Environment.PRODUCTION, null, null, false, false).toConfig();
    } catch (Exception e) {
      // Not base64 (IllegalArgumentException) or not the action's JSON (JSONException).
      Log.e(LOG_TAG, "Invalid action payload", e);
      // A refused flow is finished, so McuUtilities' audit loop stops.
      finished = true;
      return false;
    }

    Context appContext = context.getApplicationContext();
    ContextCompat.registerReceiver(appContext, new AuditReceiver(appContext),
      new IntentFilter(Transact.ACTION_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED);
    Transact.present(context, config);
    return true;
  }

  /**
   * Returns the events heard since the last call and forgets them.
   */
  public synchronized List<String> dumpAudits() {
    List<String> events = new ArrayList<>(audits);
    audits.clear();
    return events;
  }

  public boolean isFinished() {
    return finished;
  }

  private synchronized void record(String type, JSONObject data) {
    try {
      audits.add(new JSONObject().put("type", type).put("data", data).toString());
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Could not record " + type, e);
    }
  }

  /**
   * Records every event; the flow is finished with CLOSE or FINISH, and the receiver then stops
   * listening.
   */
  private class AuditReceiver extends TransactBroadcastReceiver {
    private final Context appContext;

    AuditReceiver(Context appContext) {
      this.appContext = appContext;
    }

    @Override
    public void onClose(JSONObject data) {
      record("CLOSE", data);
      finish();
    }

    @Override
    public void onFinish(JSONObject data) {
      record("FINISH", data);
      finish();
    }

    private void finish() {
      finished = true;
      appContext.unregisterReceiver(this);
    }

    @Override
    public void onOpenURL(JSONObject data, Context context) {
      record("OPEN_URL", data);
    }

    @Override
    public void onDataRequest(JSONObject data) {
      record("DATA_REQUEST", data);
    }

    @Override
    public void onInteraction(JSONObject data) {
      record("INTERACTION", data);
    }

    @Override
    public void onLaunch() {
      record("LAUNCH", new JSONObject());
    }

    @Override
    public void onTaskStatusUpdate(Config.TaskStatusUpdate update) {
      recordDecoded("TASK_STATUS_UPDATE", JSON.encodeToString(Config.TaskStatusUpdate.Companion.serializer(), update));
    }

    @Override
    public void onAuthStatusUpdate(Config.TransactAuthStatusUpdate update) {
      recordDecoded("AUTH_STATUS_UPDATE", JSON.encodeToString(Config.TransactAuthStatusUpdate.Companion.serializer(), update));
    }

    // The decoded update is recorded as the SDK read it.
    private void recordDecoded(String type, String json) {
      try {
        record(type, new JSONObject(json));
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Could not record " + type, e);
      }
    }
  }
}
