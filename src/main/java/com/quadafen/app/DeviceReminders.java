/*
 * Keeps a reminder plan in private preferences and turns each still-due row into an alarm whose
 * broadcast leads back to deliver, which posts the notification. save replaces the plan and calls
 * restore. restore cancels and reschedules from the stored plan, deliver checks the row's time
 * window and the delivered key set, and clear wipes everything. The synchronized methods serialise
 * access to these preference keys, and commit writes each change before returning.
 */
package com.quadafen.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceReminders {
  static final String CHANNEL = "commitment_reminders", PREF = "device_reminders";
  private DeviceReminders() {}

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
  /**
   * The request code and the id extra are both the 1-based row number, so each row has its own
   * PendingIntent and the same number finds it again to cancel; 9999 is the test alarm.
   */
  static PendingIntent alarm(Context c, int id) {
    return PendingIntent.getBroadcast(c, id, new Intent(c, ReminderReceiver.class).setAction("com.quadafen.REMINDER").putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  /**
   * Cancels ids 1 to count as recorded by the last restore; when count is 0 the loop does nothing.
   */
  static synchronized void cancelAlarms(Context c) {
    int n = prefs(c).getInt("count", 0);
    AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    for (int i=1; i<=n; i++) m.cancel(alarm(c, i));
    prefs(c).edit().putInt("count", 0).putInt("scheduled", 0).commit();
  }
  /**
   * Also removes enabled, owner and the delivered keys, so reminders stay off until enabled again.
   */
  static synchronized void clear(Context c) {
    cancelAlarms(c);
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c, 9999));
    prefs(c).edit().clear().commit();
    NotificationManagerCompat.from(c).cancelAll();
  }
  static synchronized int save(Context c, JSONObject plan) throws JSONException {
    String owner = plan.getString("accountId");
    // A new accountId wipes all stored state, including delivered keys; the same owner keeps its
    // delivered keys and only has its alarms cancelled.
    if (!owner.equals(prefs(c).getString("owner", ""))) clear(c); else cancelAlarms(c);
    JSONArray rows = plan.getJSONArray("reminders");
    if (rows.length() > 32) throw new JSONException("too_many_reminders");
    prefs(c).edit().putString("owner", owner).putString("plan", plan.toString()).putBoolean("enabled", true).commit();
    return restore(c);
  }
  /**
   * A disabled or expired plan, a missing field or a parse failure returns 0 after the alarms have
   * already been cancelled.
   */
  static synchronized int restore(Context c) {
    cancelAlarms(c);
    if (!prefs(c).getBoolean("enabled", false)) return 0;
    try {
      JSONObject plan = new JSONObject(prefs(c).getString("plan", "{}"));
      long now = System.currentTimeMillis(); int count = 0, scheduled = 0;
      if (plan.getLong("validUntil") <= now) return 0;
      JSONArray rows = plan.getJSONArray("reminders");
      Set<String> delivered = prefs(c).getStringSet("delivered", Collections.emptySet());
      AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      for (int i=0; i<rows.length(); i++) {
        // count covers every row so cancelAlarms can clear all alarm ids later.
        JSONObject r = rows.getJSONObject(i); int id = i+1; count = id;
        if (r.getLong("expiresAt") <= now || delivered.contains(r.getString("key"))) continue;
        // A time that has already passed fires one second from now: at = now minus 5 minutes gives
        // now + 1000 ms.
        m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(now + DateUtils.SECOND_IN_MILLIS, r.getLong("at")), alarm(c, id));
        scheduled++;
      }
      prefs(c).edit().putInt("count", count).putInt("scheduled", scheduled).commit();
      return scheduled;
    } catch (Exception e) { return 0; }
  }
  static synchronized void deliver(Context c, int id) {
    try {
      if (!prefs(c).getBoolean("enabled", false) || !NotificationManagerCompat.from(c).areNotificationsEnabled()) return;
      // id is the 1-based row number from the alarm; an out-of-range id or a malformed plan
      // throws, and the exception is ignored.
      JSONObject plan = new JSONObject(prefs(c).getString("plan", "{}")); JSONObject r = plan.getJSONArray("reminders").getJSONObject(id-1);
      long now = System.currentTimeMillis();
      if (now < r.getLong("at") || now >= r.getLong("expiresAt") || now >= plan.getLong("validUntil")) return;
      Set<String> delivered = new HashSet<>(prefs(c).getStringSet("delivered", Collections.emptySet()));
      // A key already in the set means this reminder was posted, so a repeated alarm does nothing.
      if (!delivered.add(r.getString("key"))) return;
      // Hashing accountId:key and masking the sign bit gives a non-negative id that is fixed for
      // each reminder, so a repost replaces its own notification.
      post(c, (plan.getString("accountId") + ":" + r.getString("key")).hashCode() & 0x7fffffff, r.getString("title"), r.getString("body"));
      // Past 90 keys the set is emptied and the current key is added back, so 91 keys become just
      // this one.
      if (delivered.size() > 90) delivered.clear(); delivered.add(r.getString("key"));
      prefs(c).edit().putStringSet("delivered", delivered).commit();
    } catch (Exception ignored) {}
  }
  static void post(Context c, int id, String title, String body) {
    NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    m.createNotificationChannel(new NotificationChannel(CHANNEL, "Payment reminders", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(c, MainActivity.class).putExtra("openCommitments", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // All notifications share request code 0 and the same intent, which reopens the existing
    // MainActivity with openCommitments set.
    PendingIntent p = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_wallet).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(p).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOnlyAlertOnce(true);
    try { NotificationManagerCompat.from(c).notify(id, b.build()); } catch (SecurityException ignored) {}
  }
  static synchronized void testDelivery(Context c) {
    long at = prefs(c).getLong("testAt", 0), now = System.currentTimeMillis();
    // Posts only from testAt until one hour after it, and removing testAt first makes a repeated
    // call post nothing.
    if (at == 0 || now < at || now - at > DateUtils.HOUR_IN_MILLIS) return;
    prefs(c).edit().remove("testAt").commit();
    post(c, 9999, "Fadely Kam · اختبار", "تنبيه تجريبي — لا يغيّر حسابك.");
  }
}
