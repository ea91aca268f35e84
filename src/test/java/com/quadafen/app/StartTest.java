/*
 * Starts MainActivity through BridgeHarness and checks that BankMessages, BankShare,
 * DeviceReminders and PhoneCapture each answer one call with their values on a fresh start.
 */
package com.quadafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts, its bridge loads, and each of the four plugins answers a call from the web layer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainActivityStartsAndEveryPluginAnswers() throws Exception {
    BridgeHarness app = new BridgeHarness();

    JSONObject sms = app.call("BankMessages", "status", "{}");
    assertTrue(sms.getBoolean("available"));
    assertFalse(sms.getBoolean("granted"));
    // A plain launch carries no shared text, so consume resolves with an empty object.
    assertEquals(0, app.call("BankShare", "consume", "{}").length());
    JSONObject reminders = app.call("DeviceReminders", "status", "{}");
    assertFalse(reminders.getBoolean("enabled"));
    // Reminders start disabled, with nothing scheduled.
    assertEquals(0, reminders.getInt("count"));
    assertEquals(3, app.call("PhoneCapture", "capabilities", "{}").getInt("speechVersion"));
  }
}
