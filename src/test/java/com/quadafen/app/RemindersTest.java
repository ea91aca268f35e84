/*
 * Tests the DeviceReminders plugin from bridge calls through AlarmManager alarms, ReminderReceiver
 * broadcasts and the notifications they show. enabledApp grants the notification permission and
 * then reads the clock again. plan and row build sync options: each row has a key, a time to fire
 * and an expiry, and the plan has an account and a validUntil. Alarms are fired by broadcasting
 * their saved intent, and reboot cancels every alarm before BOOT_COMPLETED, so only the stored
 * plan can bring them back.
 */
package com.quadafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Payment reminders from the bridge calls to the alarms, the broadcasts and the notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quadafen.app") // DeviceReminders' clock follows Robolectric's
public class RemindersTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Taken from Robolectric's clock; every time in a plan is an offset from it.
   */
  private long now = ShadowSystem.currentTimeMillis();
  private static final long HOUR = 3600_000;

  private BridgeHarness enabledApp() throws Exception {
    BridgeHarness app = new BridgeHarness();
    // enable asks for the notification permission; permit(true) grants it, and the call then
    // resolves.
    String enable = app.post("DeviceReminders", "enable", "{}");
    app.permit(true);
    BridgeHarness.data(app.answer(enable));
    now = ShadowSystem.currentTimeMillis(); // the activity's start moves the clock
    return app;
  }

  /**
   * Builds {"plan":{"accountId","validUntil","reminders":[rows]}} as the sync options.
   */
  private static String plan(String account, long validUntil, JSONObject... rows) throws Exception {
    return new JSONObject().put("plan", new JSONObject().put("accountId", account).put("validUntil", validUntil)
        .put("reminders", new JSONArray(List.of(rows)))).toString();
  }

  private static JSONObject row(String key, long at, long expiresAt) throws Exception {
    return new JSONObject().put("key", key).put("at", at).put("expiresAt", expiresAt).put("title", "Rent " + key).put("body", "Due today");
  }

  private List<ScheduledAlarm> alarms() { return shadowOf(alarmManager).getScheduledAlarms(); }

  /** Sends the alarm's intent as the system does when the alarm goes off. */
  private void fire(ScheduledAlarm alarm) {
    // The alarm's PendingIntent keeps the intent it wraps; broadcasting that intent and idling
    // runs ReceiptReceiver's counterpart, ReminderReceiver, as a real alarm would.
    context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A reboot drops every alarm, then the system sends BOOT_COMPLETED. */
  private void reboot() {
    for (ScheduledAlarm alarm : alarms()) alarmManager.cancel(alarm.operation);
    context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void enableStatusAndDisable() throws Exception {
    BridgeHarness refused = new BridgeHarness();
    // With notifications off, enable requests permission, and the denial rejects the call with
    // notifications_denied.
    shadowOf(notifications).setNotificationsEnabled(false);
    String enable = refused.post("DeviceReminders", "enable", "{}");
    refused.permit(false);
    assertEquals("notifications_denied", BridgeHarness.error(refused.answer(enable)));
    // Turned back on, so enable on the next harness can succeed.
    shadowOf(notifications).setNotificationsEnabled(true);

    BridgeHarness app = enabledApp();
    // A single row due in an hour gives count 1, and status then reports enabled, permission and
    // that count.
    assertEquals(1, app.call("DeviceReminders", "sync", plan("acc", now + 48 * HOUR, row("a", now + HOUR, now + 2 * HOUR))).getInt("count"));
    JSONObject status = app.call("DeviceReminders", "status", "{}");
    assertTrue(status.getBoolean("enabled"));
    assertTrue(status.getBoolean("permission"));
    assertEquals(1, status.getInt("count"));

    // disable cancels every alarm; a later sync resolves without count and schedules nothing.
    app.call("DeviceReminders", "disable", "{}");
    assertTrue(alarms().isEmpty());
    assertFalse(app.call("DeviceReminders", "status", "{}").getBoolean("enabled"));
    JSONObject ignored = app.call("DeviceReminders", "sync", plan("acc", now + 48 * HOUR, row("a", now + HOUR, now + 2 * HOUR)));
    assertFalse(ignored.has("count"));
    assertTrue(alarms().isEmpty());
  }

  @Test
  public void syncSchedulesLiveRowsAndRejectsBadPlans() throws Exception {
    BridgeHarness app = enabledApp();
    // Options without a plan are rejected, and nothing is scheduled.
    assertEquals("invalid_reminder_plan", app.reject("DeviceReminders", "sync", "{}"));
    assertTrue(alarms().isEmpty());
    // 'past' was due an hour ago but expires in an hour, 'later' is five hours out, and 'expired'
    // ended an hour ago. Count is 2 because expired is dropped, and past is set one second ahead,
    // at now + 1000, rather than in the past.
    String good = plan("acc", now + 48 * HOUR, row("past", now - HOUR, now + HOUR), row("later", now + 5 * HOUR, now + 6 * HOUR), row("expired", now - 2 * HOUR, now - HOUR));
    assertEquals(2, app.call("DeviceReminders", "sync", good).getInt("count"));
    assertEquals(List.of(now + 1000, now + 5 * HOUR), alarms().stream().map(a -> a.triggerAtTime).sorted().toList());

    // A rejected plan also cancels the alarms of the one before it.
    JSONObject[] rows = new JSONObject[33];
    for (int i = 0; i < rows.length; i++) rows[i] = row("k" + i, now + HOUR, now + 2 * HOUR);
    // One bad plan has an account only, with no validUntil and no reminders; the other has 33
    // rows. Each is sent right after a good sync, so the check sees live alarms cleared.
    for (String bad : List.of("{\"plan\":{\"accountId\":\"acc\"}}", plan("acc", now + 48 * HOUR, rows))) {
      app.call("DeviceReminders", "sync", good);
      assertEquals("invalid_reminder_plan", app.reject("DeviceReminders", "sync", bad));
      assertTrue(bad, alarms().isEmpty());
    }
  }

  @Test
  public void alarmDeliversOnceAndTheTapOpensCommitments() throws Exception {
    BridgeHarness app = enabledApp();
    // 'due' was due a second ago and expires in an hour, so it is set for now + 1000 and is the
    // next alarm; 'soon' is set an hour out.
    String plan = plan("acc", now + 48 * HOUR, row("due", now - 1000, now + HOUR), row("soon", now + HOUR, now + 2 * HOUR));
    app.call("DeviceReminders", "sync", plan);
    ScheduledAlarm due = shadowOf(alarmManager).peekNextScheduledAlarm();
    fire(due);
    List<Notification> shown = shadowOf(notifications).getAllNotifications();
    assertEquals(1, shown.size());
    // The notification uses the plugin's channel and the row's title, "Rent " followed by the key.
    assertEquals(DeviceReminders.CHANNEL, shown.get(0).getChannelId());
    assertEquals("Rent due", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    notifications.cancelAll();
    // Firing 'due' a second time shows nothing, because a row is delivered only once.
    fire(due);
    fire(alarms().stream().filter(a -> a != due).findFirst().orElseThrow()); // "soon": before its window
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    // The notification's tap intent reaches the running activity as a new intent, and the activity
    // then evaluates a script naming fadely-open-commitments.
    Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
    app.controller.newIntent(tap);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("fadely-open-commitments"));
    // launchTarget reports commitments once after the tap, and false on the next call.
    assertTrue(app.call("DeviceReminders", "launchTarget", "{}").getBoolean("commitments"));
    assertFalse(app.call("DeviceReminders", "launchTarget", "{}").getBoolean("commitments"));

    // The same plan again skips the delivered row; another account starts a new history.
    assertEquals(1, app.call("DeviceReminders", "sync", plan).getInt("count"));
    assertEquals(2, app.call("DeviceReminders", "sync", plan.replace("\"acc\"", "\"other\"")).getInt("count"));
  }

  @Test
  public void testNotificationShowsOnceAfterTenSeconds() throws Exception {
    BridgeHarness app = enabledApp();
    // test sets one alarm ten seconds out; when it fires, ReminderReceiver routes id 9999 to the
    // test delivery, which shows notification 9999.
    app.call("DeviceReminders", "test", "{}");
    ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
    assertEquals(now + 10_000, alarm.triggerAtTime);
    // The clock is moved to the trigger time before the alarm's intent is sent, as the system
    // would send it then.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    fire(alarm);
    assertEquals(1, shadowOf(notifications).size());
    assertTrue(shadowOf(notifications).getNotification(9999) != null);
    notifications.cancelAll();
    // Firing the same alarm again shows nothing, so the test notification appears only once.
    fire(alarm);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void bootSetsTheStoredPlansAlarmsAgain() throws Exception {
    BridgeHarness app = enabledApp();
    // validUntil is one hour out, and the rows fire at 10 and 20 minutes.
    app.call("DeviceReminders", "sync", plan("acc", now + HOUR, row("a", now + 10 * 60_000, now + HOUR), row("b", now + 20 * 60_000, now + HOUR)));
    reboot();
    // After boot, both alarms are set again from the stored plan.
    assertEquals(2, alarms().size());

    ShadowSystemClock.advanceBy(Duration.ofHours(1)); // past validUntil
    reboot();
    // Once validUntil has passed, boot sets no alarms.
    assertTrue(alarms().isEmpty());

    app.call("DeviceReminders", "disable", "{}");
    reboot();
    // After disable, boot sets nothing, even though the plan is still valid.
    assertTrue(alarms().isEmpty());
  }
}
