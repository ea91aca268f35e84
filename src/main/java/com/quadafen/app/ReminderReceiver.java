package com.quadafen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the reminder alarms and the boot broadcast. Alarms do not outlive a reboot, so boot sets the
 * stored plan's alarms again.
 */
public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { DeviceReminders.restore(context); return; }
    int id = intent.getIntExtra("id", 0);
    if (id == 9999) DeviceReminders.testDelivery(context); else DeviceReminders.deliver(context, id);
  }
}
