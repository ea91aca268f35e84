/*
 * Exposes DeviceReminders to the web layer. enable obtains notification permission and sets the
 * enabled flag, and sync saves a plan only while enabled. disable clears everything, test
 * schedules a one-off alarm, and launchTarget tells the page whether a reminder notification
 * opened the app.
 */
package com.quadafen.app;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name="DeviceReminders",permissions={@Permission(strings={Manifest.permission.POST_NOTIFICATIONS},alias="notifications")})
public class DeviceRemindersPlugin extends Plugin {
  // count is the scheduled total from the last restore, not the number of rows in the plan.
  @PluginMethod public void status(PluginCall c){JSObject r=new JSObject();r.put("enabled",DeviceReminders.prefs(getContext()).getBoolean("enabled",false));r.put("permission",NotificationManagerCompat.from(getContext()).areNotificationsEnabled());r.put("count",DeviceReminders.prefs(getContext()).getInt("scheduled",0));c.resolve(r);}
  // The runtime permission exists only from API 33; older versions go straight to the settings
  // check.
  @PluginMethod public void enable(PluginCall c){if(Build.VERSION.SDK_INT>=33&&getPermissionState("notifications")!=PermissionState.GRANTED){requestPermissionForAlias("notifications",c,"permissionResult");return;}permissionResult(c);}
  // Decides by areNotificationsEnabled, so notifications blocked in system settings are rejected
  // even when the permission is granted.
  @PermissionCallback private void permissionResult(PluginCall c){if(!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()){c.reject("notifications_denied");return;}DeviceReminders.prefs(getContext()).edit().putBoolean("enabled",true).commit();c.resolve();}
  // While disabled, sync resolves with no count and stores nothing. A missing plan, a missing
  // field or more than 32 rows all reject as invalid_reminder_plan.
  @PluginMethod public void sync(PluginCall c){if(!DeviceReminders.prefs(getContext()).getBoolean("enabled",false)){c.resolve();return;}try{JSObject p=c.getObject("plan");if(p==null)throw new Exception();int n=DeviceReminders.save(getContext(),p);JSObject r=new JSObject();r.put("count",n);c.resolve(r);}catch(Exception e){c.reject("invalid_reminder_plan");}}
  @PluginMethod public void disable(PluginCall c){DeviceReminders.clear(getContext());c.resolve();}
  // The extra is removed after reading, so a second call returns false.
  @PluginMethod public void launchTarget(PluginCall c){boolean o=getActivity().getIntent().getBooleanExtra("openCommitments",false);getActivity().getIntent().removeExtra("openCommitments");JSObject r=new JSObject();r.put("commitments",o);c.resolve(r);}
  @PluginMethod public void test(PluginCall c){
    if(!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()){c.reject("notifications_denied");return;}
    long now=System.currentTimeMillis();
    // testAt and the alarm both use now + 10000 ms, and testDelivery accepts the broadcast from
    // then until an hour later.
    DeviceReminders.prefs(getContext()).edit().putLong("testAt",now+10000).commit();
    AlarmManager m=(AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
    m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,now+10000,DeviceReminders.alarm(getContext(),9999));
    c.resolve();
  }
}
