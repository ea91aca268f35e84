/*
 * Drives MainActivity the way the web layer would: it builds the activity from a launch intent,
 * takes the bridge's JavaScript interface, posts plugin calls as JSON messages and reads each
 * answer from the last script the WebView evaluated. post and answer are separate so a test can
 * act between them, for example by answering a permission request with permit. call and reject
 * join the two for calls that are expected to resolve or to reject. Callback ids come from a
 * counter kept per harness, which lets each answer be matched to its call.
 */
package com.quadafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.quadafen.stubs.SmsInboxProvider;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the phone does and talks to its plugins as the web layer does. */
final class BridgeHarness {
  /**
   * Kept so tests can pause the activity or hand it new intents.
   */
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  /**
   * The object the bridge registers as androidBridge; postMessage on it is how calls reach the
   * plugins.
   */
  private final MessageHandler handler;
  /**
   * Last callback id handed out; post pre-increments it, so ids start at 1 and don't repeat within
   * one harness.
   */
  private int nextId;

  BridgeHarness(Intent launch) {
    // The WebView package is set before the activity is built, because setup() creates, starts and
    // resumes MainActivity inside this constructor.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // Taken from the WebView shadow so tests post messages directly, with no page script involved.
    handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /**
   * The default launch is a plain ACTION_MAIN intent, as from the launcher.
   */
  BridgeHarness() { this(new Intent(Intent.ACTION_MAIN)); }

  /** Posts a call and returns its callbackId. */
  String post(String plugin, String method, String options) throws Exception {
    String id = Integer.toString(++nextId);
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    // A countdown is handed to the bridge's execute after the message is posted, and post waits up
    // to five seconds for it; a timeout is not reported, because the result of await is ignored.
    CountDownLatch ran = new CountDownLatch(1);
    activity.getBridge().execute(ran::countDown);
    ran.await(5, TimeUnit.SECONDS);
    return id;
  }

  /**
   * Waits for the answer to callbackId: the object that the bridge hands to window.Capacitor.fromNative.
   * The main looper runs one task at a time, as the WebView keeps only the last script.
   */
  JSONObject answer(String id) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Polls up to 1000 times, either running one pending main-looper task or sleeping 10 ms, so
    // the sleeps add up to about ten seconds at most before the AssertionError.
    for (int i = 0; i < 1000; i++) {
      if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
      JSONObject last = lastAnswer();
      // Answers to other callback ids are passed over; the loop continues until the last script
      // carries this id.
      if (last != null && id.equals(last.optString("callbackId"))) return last;
    }
    throw new AssertionError("no answer to call " + id + "; last script: " + shadowOf(webView).getLastEvaluatedJavascript());
  }

  private JSONObject lastAnswer() throws Exception {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script == null || !script.startsWith(prefix)) return null;
    // Drops the prefix and the final closing parenthesis, leaving only the JSON object passed to
    // fromNative: window.Capacitor.fromNative({...}) gives {...}.
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  /** Answers the last permission request as the user would, granting or denying it. */
  void permit(boolean grant) {
    // Idling first lets the plugin's permission request reach the activity shadow.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null) throw new AssertionError("no permission request");
    // On a grant the permissions are granted on the application as well, so later permission
    // checks see them.
    if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The result goes to the activity with the request's own code, as the system would deliver it.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** The data of a resolved call. */
  static JSONObject data(JSONObject answer) throws Exception {
    if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
    // A resolved call without a data object gives an empty object, so callers always get an object
    // back.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The message of a rejected call. */
  static String error(JSONObject answer) throws Exception {
    if (answer.getBoolean("success")) throw new AssertionError(answer.toString());
    return answer.getJSONObject("error").getString("message");
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return data(answer(post(plugin, method, options)));
  }

  String reject(String plugin, String method, String options) throws Exception {
    return error(answer(post(plugin, method, options)));
  }
}
