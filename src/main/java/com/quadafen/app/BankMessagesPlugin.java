/*
 * Reads bank transaction text messages from the device inbox for the web layer, only when the
 * caller gives consent and READ_SMS is granted. read checks consent first, then either continues
 * to readInbox or asks for the permission and resumes in permissionResult with the same call.
 * readInbox filters by date and sender in SQL, then eligible re-checks each row's sender and body
 * in Java before it is returned as an id, sender, body and timestamp object.
 */
package com.quadafen.app;

import android.Manifest;
import android.database.Cursor;
import android.provider.Telephony;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The alias bankSms is the name every permission check and request in this class uses.
 */
@CapacitorPlugin(
    name = "BankMessages",
    permissions = {@Permission(strings = { Manifest.permission.READ_SMS }, alias = "bankSms")}
)
public class BankMessagesPlugin extends Plugin {
  // Entries are lowercase letters and digits; eligible lowercases the sender and drops every other
  // character before lookup, so CIB-EG becomes cibeg and matches. readInbox binds each entry as an
  // IN placeholder against the address lowercased with only spaces and hyphens removed.
  static final Set<String> SENDERS = new HashSet<>(Arrays.asList("cib","cibeg","cibegypt","nbe","nbebank","alahlybank","banquemisr","bm","qnb","qnbalahli","hsbc","aaib","alexbank","bankalex","caegypt","caeg","cabe","bdc","banqueducaire","saib","ebank","egebank","egbank","adib","adibegypt","fabmisr","fab","abkegypt","nbkegypt","nbk","banknxt","bankabc","enbd","emiratesnbd","scbank","scb","aib","citi"));
  // Known bank sender, no one-time code or password, and a transaction keyword.
  static boolean eligible(String s, String b){ return s!=null&&b!=null&&b.length()<=4000&&SENDERS.contains(s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","")) && !b.matches("(?is).*?(\\botp\\b|one[ -]?time|verification code|activation code|password|رمز التحقق|كود التحقق|كلمة المرور|رقم سري|رمز سري|رمز التأكيد).*") && b.matches("(?is).*?(debited|credited|purchase|deducted|charged|salary|deposit|received|خصم|شراء|اضافة|إضافة|ايداع|إيداع|راتب|مرتب).*?"); }
  // Reports the current grant without prompting; available is always true.
  @PluginMethod public void status(PluginCall c){ JSObject r=new JSObject(); r.put("available",true); r.put("granted", getPermissionState("bankSms")==PermissionState.GRANTED); c.resolve(r); }
  // Consent must be an explicit true, and a missing value counts as false, so no permission prompt
  // appears before consent.
  @PluginMethod public void read(PluginCall c){ if(!Boolean.TRUE.equals(c.getBoolean("consent",false))) { c.reject("consent_required"); return; } if(getPermissionState("bankSms")!=PermissionState.GRANTED) { requestPermissionForAlias("bankSms", c, "permissionResult"); return; } readInbox(c); }
  // Re-reads the grant after the dialog. readInbox then works off the main thread and looks back
  // 30 days (30L keeps 2,592,000,000 ms from overflowing int). It stops after 500 rows or 100
  // matches, and reports a SecurityException as sms_permission_denied and other errors as
  // sms_read_failed.
  @PermissionCallback private void permissionResult(PluginCall c){ if(getPermissionState("bankSms")!=PermissionState.GRANTED){c.reject("sms_permission_denied");return;} readInbox(c); }
  // Scans at most 500 inbox rows from the last 30 days and returns up to 100 matches.
  private void readInbox(PluginCall c){ new Thread(()->{ JSArray arr=new JSArray(); long cutoff=System.currentTimeMillis()-30L*24*60*60*1000; List<String> args=new ArrayList<>(); args.add(Long.toString(cutoff)); StringBuilder sb=new StringBuilder(); for(String s:SENDERS){ if(sb.length()>0)sb.append(','); sb.append('?'); args.add(s); } String where="date >= ? AND lower(replace(replace(address,' ',''),'-','')) IN ("+sb+")"; try(Cursor cu=getContext().getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID,Telephony.Sms.ADDRESS,Telephony.Sms.BODY,Telephony.Sms.DATE}, where, args.toArray(new String[0]), Telephony.Sms.DEFAULT_SORT_ORDER)){ int seen=0; while(cu!=null&&cu.moveToNext()&&seen++<500&&arr.length()<100){ String sender=cu.getString(1),b=cu.getString(2); if(!eligible(sender,b))continue; JSObject m=new JSObject(); m.put("id",cu.getString(0));m.put("sender",sender);m.put("body",b);m.put("at",cu.getLong(3)); arr.put(m); } JSObject r=new JSObject(); r.put("messages",arr); c.resolve(r);} catch(SecurityException e){c.reject("sms_permission_denied");} catch(Exception e){c.reject("sms_read_failed");} }, "bank-message-review").start(); }
}
