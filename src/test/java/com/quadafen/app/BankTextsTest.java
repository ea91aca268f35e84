/*
 * Tests two bridge plugins through BridgeHarness: BankShare, which hands over text shared into the
 * app, and BankMessages, which reports the SMS permission and reads bank transactions from the
 * inbox. Each test builds its own harness, launching MainActivity with a share intent where one is
 * needed, then posts calls and checks the JSON answers. SMS rows are inserted through the content
 * resolver before the read, so the plugin reads exactly what the test wrote.
 */
package com.quadafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared text and the SMS inbox, read through BankShare and BankMessages as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class BankTextsTest {
  /**
   * Builds the plain-text ACTION_SEND intent that another app sends when it shares text; it serves
   * both as the launch intent and as a later new intent.
   */
  private static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  @Test
  public void sharedTextIsConsumedOnce() throws Exception {
    // The leading spaces and the trailing newline are gone in the answer, so consume trims the
    // shared text.
    BridgeHarness app = new BridgeHarness(share("  Debited EGP 50 at Carrefour \n"));
    JSONObject first = app.call("BankShare", "consume", "{}");
    assertEquals("Debited EGP 50 at Carrefour", first.getString("text"));
    assertFalse(first.getString("id").isEmpty());
    // A second consume resolves with an empty object: the shared text is handed over once, then
    // cleared.
    assertEquals(0, app.call("BankShare", "consume", "{}").length());

    // A share that arrives while the activity runs comes through onNewIntent; idling the main
    // looper lets the activity evaluate a script naming fadely-bank-share to tell the web layer.
    app.controller.newIntent(share("Your verification code is 4412"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("fadely-bank-share"));
    // This text, a verification code, comes back with error secret and an id but without its text.
    JSONObject secret = app.call("BankShare", "consume", "{}");
    assertEquals("secret", secret.getString("error"));
    assertTrue(secret.has("id"));
    assertFalse(secret.has("text"));
    // Both a blank text and a text of 4001 characters are rejected as invalid.
    for (String bad : new String[] {"   ", "x".repeat(4001)}) {
      app.controller.newIntent(share(bad));
      assertEquals("invalid", app.call("BankShare", "consume", "{}").getString("error"));
    }
  }

  @Test
  public void statusFollowsTheSmsPermission() throws Exception {
    BridgeHarness app = new BridgeHarness();
    // Robolectric starts with READ_SMS not granted, so granted stays false until the test grants
    // it on the application shadow.
    assertFalse(app.call("BankMessages", "status", "{}").getBoolean("granted"));
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    JSONObject status = app.call("BankMessages", "status", "{}");
    assertTrue(status.getBoolean("available"));
    assertTrue(status.getBoolean("granted"));
  }

  /**
   * Inserts an inbox row with sender address, body and a date in milliseconds, through the
   * provider that BridgeHarness registers for the sms authority.
   */
  private static void sms(BridgeHarness app, String sender, String body, long at) {
    ContentValues row = new ContentValues();
    row.put("address", sender);
    row.put("body", body);
    row.put("date", at);
    app.activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
  }

  @Test
  public void readNeedsConsentAndPermissionThenPicksBankTransactions() throws Exception {
    BridgeHarness refused = new BridgeHarness();
    // Without consent:true the read is rejected at once, and no permission dialog is requested.
    assertEquals("consent_required", refused.reject("BankMessages", "read", "{}"));
    assertNull(shadowOf(refused.activity).getLastRequestedPermission());
    // With consent the call waits on the READ_SMS request, and denying it rejects the pending
    // call.
    String asked = refused.post("BankMessages", "read", "{\"consent\":true}");
    refused.permit(false);
    assertEquals("sms_permission_denied", BridgeHarness.error(refused.answer(asked)));

    BridgeHarness app = new BridgeHarness();
    // day is 86,400,000 ms; the L suffix makes the product a long.
    long now = System.currentTimeMillis(), day = 24 * 3600_000L;
    // Three of these seven rows come back: the debit, the salary and the purchase. The 40-day-old
    // debit, the friend's message, the OTP and the welcome text are each left out.
    sms(app, "CIB", "Your card was debited EGP 120 at Carrefour", now - day);
    sms(app, "NBE-Bank", "Salary of EGP 9000 credited to your account", now - 2 * day);
    sms(app, " Q N B ", "Purchase of EGP 50 with card 1234", now - 3600_000);
    sms(app, "CIB", "Your card was debited EGP 75", now - 40 * day);
    sms(app, "Friend", "I credited you EGP 50", now);
    sms(app, "CIB", "Your OTP for the purchase is 5521", now);
    sms(app, "CIB", "Welcome to CIB online banking", now);

    String read = app.post("BankMessages", "read", "{\"consent\":true}");
    app.permit(true);
    JSONArray messages = BridgeHarness.data(app.answer(read)).getJSONArray("messages");
    // Newest first: the purchase from one hour ago, then the debit from one day ago, then the
    // salary from two days ago.
    assertEquals(3, messages.length());
    // The sender comes back unchanged, spaces included.
    assertEquals(" Q N B ", messages.getJSONObject(0).getString("sender"));
    assertEquals(now - 3600_000, messages.getJSONObject(0).getLong("at"));
    assertEquals("Your card was debited EGP 120 at Carrefour", messages.getJSONObject(1).getString("body"));
    assertEquals("NBE-Bank", messages.getJSONObject(2).getString("sender"));
    assertFalse(messages.getJSONObject(2).getString("id").isEmpty());
    // With READ_SMS now granted, a second read resolves straight away without another dialog.
    assertEquals(3, app.call("BankMessages", "read", "{\"consent\":true}").getJSONArray("messages").length());
  }
}
