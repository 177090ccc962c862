/*
 * Drives AtomicIntegration through the Transact SDK's test host under Robolectric. Each test binds
 * the TransactService with TransactHost.bindService, then hands presentAtomic a base64 JSON
 * payload. Tests that run a flow then open the TransactActivity and push named events into it with
 * TransactHost.send. The assertions read back what the integration kept through dumpAudits, a list
 * of JSON strings with a type and data, and through isFinished, along with the intents the
 * shadowed Application recorded.
 */
package com.brilanex.mobile.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import financial.atomic.transact.TransactHost;
import financial.atomic.transact.activity.TransactActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtomicIntegrationTest {
  /**
   * The same Application is passed to presentAtomic and shadowed to read the activities started
   * from it, such as the open-url view.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void eachEventOfTheFlowIsRecordedUntilCloseFinishesIt() throws Exception {
    AtomicIntegration integration = new AtomicIntegration();
    TransactHost.bindService();
    // NO_WRAP keeps line breaks out of the encoded payload.
    String payload = Base64.encodeToString("{\"type\":\"deposit\",\"publicToken\":\"pt-7\"}".getBytes(), Base64.NO_WRAP);
    // The failing case in the last test shows this returns false when the payload is refused.
    assertTrue(integration.presentAtomic(app, payload));
    TransactActivity activity = TransactHost.openActivity();

    TransactHost.send(activity, "launch", null);
    TransactHost.send(activity, "interaction", "{\"name\":\"Viewed Welcome Page\"}");
    TransactHost.send(activity, "data-request", "{\"fields\":[\"account\"],\"taskId\":\"t-1\"}");
    // The extra key is not part of the event's shape; the audit is checked at index 3 not to carry
    // it.
    TransactHost.send(activity, "task-status-update", "{\"taskId\":\"t-1\",\"status\":\"COMPLETED\",\"extra\":1}");
    // NOT_A_STATUS is no known status; the audit at index 4 shows it read as UNKNOWN.
    TransactHost.send(activity, "auth-status-update", "{\"status\":\"NOT_A_STATUS\",\"company\":\"Payroll Co\"}");
    TransactHost.send(activity, "open-url", "{\"url\":\"https://help.example/faq\"}");
    // open-url starts an ACTION_VIEW activity for the URL, read back from the Application's
    // shadow.
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://help.example/faq", view.getDataString());
    TransactHost.send(activity, "finish", "{\"taskId\":\"t-1\"}");
    assertTrue(integration.isFinished());

    List<String> audits = integration.dumpAudits();
    // One audit per send, in sending order, with the hyphenated event names turned into upper case
    // with underscores: seven sends give seven audits.
    String[] types = {"LAUNCH", "INTERACTION", "DATA_REQUEST", "TASK_STATUS_UPDATE", "AUTH_STATUS_UPDATE", "OPEN_URL", "FINISH"};
    assertEquals(types.length, audits.size());
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], new JSONObject(audits.get(i)).getString("type"));
    }
    // Index 1 is the interaction event; its data keeps the name it was sent with.
    assertEquals("Viewed Welcome Page", new JSONObject(audits.get(1)).getJSONObject("data").getString("name"));
    // Decoded: unknown keys dropped, an unknown status falls back to its default.
    assertFalse(new JSONObject(audits.get(3)).getJSONObject("data").has("extra"));
    assertEquals("UNKNOWN", new JSONObject(audits.get(4)).getJSONObject("data").getString("status"));
    // dumpAudits drains the list, so a call straight after the first returns nothing.
    assertTrue(integration.dumpAudits().isEmpty());

    // The finished flow is no longer heard.
    TransactHost.send(activity, "close", "{\"reason\":\"done\"}");
    // After finish, a close is not recorded.
    assertTrue(integration.dumpAudits().isEmpty());
  }

  @Test
  public void closeFinishesTheFlow() {
    AtomicIntegration integration = new AtomicIntegration();
    TransactHost.bindService();
    integration.presentAtomic(app, Base64.encodeToString("{\"type\":\"a\",\"publicToken\":\"p\"}".getBytes(), Base64.NO_WRAP));
    TransactActivity activity = TransactHost.openActivity();

    TransactHost.send(activity, "launch", null);
    // launch alone does not finish the flow; close does at the next step.
    assertFalse(integration.isFinished());
    TransactHost.send(activity, "close", null);
    assertTrue(integration.isFinished());
  }

  @Test
  public void aFinishedFlowHearsNoLaterFlow() throws Exception {
    String payload = Base64.encodeToString("{\"type\":\"a\",\"publicToken\":\"p\"}".getBytes(), Base64.NO_WRAP);
    AtomicIntegration first = new AtomicIntegration();
    TransactHost.bindService();
    first.presentAtomic(app, payload);
    TransactHost.send(TransactHost.openActivity(), "close", null);
    // Draining here means the emptiness check below only sees what reaches the first integration
    // during the second flow.
    first.dumpAudits();

    AtomicIntegration second = new AtomicIntegration();
    TransactHost.bindService();
    second.presentAtomic(app, payload);
    TransactHost.send(TransactHost.openActivity(), "open-url", "{\"url\":\"https://help.example/faq\"}");
    // One receiver is listening, so the link is opened once.
    assertEquals("https://help.example/faq", shadowOf(app).getNextStartedActivity().getDataString());
    // A second started activity would mean the finished first integration also acted on the link.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(first.dumpAudits().isEmpty());
    assertEquals("OPEN_URL", new JSONObject(second.dumpAudits().get(0)).getString("type"));
  }

  @Test
  public void payloadThatIsNotAnActionIdPresentsNothing() {
    TransactHost.bindService();

    // A base64 string whose content is not a payload of the needed shape: presentAtomic returns
    // false and no activity is started.
    assertFalse(new AtomicIntegration().presentAtomic(app, "bm90IGpzb24="));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
