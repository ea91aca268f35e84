/*
 * Tests the PhoneCapture plugin's capability report, its listening paths and receipt scanning. The
 * helpers register activities and a recognition service with Robolectric's package manager, so
 * each test controls what the plugin can find. A listen is ended by firing results or errors on
 * the latest SpeechRecognizer shadow, or by returning an activity result; a scan runs
 * ReceiptScanActivity by hand and passes its result back to MainActivity. The on-device
 * recognition flag is static, so it is set back after each test.
 */
package com.quadafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Speech and receipt scanning through PhoneCapture, with Robolectric's recognizer and activities as the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // only here does BitmapFactory fail on bytes that are no image
public class CaptureTest {
  /**
   * The test application's package manager shadow; entries added here are also seen by every
   * harness built later in the same test.
   */
  private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

  /**
   * The flag is static on ShadowSpeechRecognizer, so a test that sets it to false would leave it
   * false; this sets it back to true.
   */
  @After
  public void onDeviceBack() { ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true); }

  /**
   * Registers an activity in com.example.phone whose filter matches the action, the default
   * category and, when type is given, that data type, so intents for that action resolve.
   */
  private void installActivity(String action, String type) throws Exception {
    ComponentName name = new ComponentName("com.example.phone", action);
    packages.addActivityIfNotPresent(name);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (type != null) filter.addDataType(type);
    packages.addIntentFilterForActivity(name, filter);
  }

  /**
   * Registers a service for RecognitionService.SERVICE_INTERFACE, the interface SpeechRecognizer
   * looks for when it checks whether recognition is available.
   */
  private void installRecognitionService() {
    ServiceInfo service = new ServiceInfo();
    service.packageName = "com.example.phone";
    service.name = "Recognition";
    packages.addOrUpdateService(service);
    packages.addIntentFilterForService(new ComponentName(service.packageName, service.name), new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * Builds the results bundle that a recognizer hands to onResults, holding the one phrase heard.
   */
  private static Bundle heard(String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return results;
  }

  @Test
  public void capabilitiesFollowThePhone() throws Exception {
    // With on-device recognition off, no recognition service and no recognizer activity, every
    // speech flag is false.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    JSONObject bare = new BridgeHarness().call("PhoneCapture", "capabilities", "{}");
    assertFalse(bare.getBoolean("onDeviceSpeech"));
    assertFalse(bare.getBoolean("systemSpeech"));
    assertFalse(bare.getBoolean("interactiveSpeech"));
    assertFalse(bare.getBoolean("multiLanguageSpeech"));

    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    installRecognitionService();
    installActivity(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
    JSONObject full = new BridgeHarness().call("PhoneCapture", "capabilities", "{}");
    // With all three present, every flag is true, scanner included.
    for (String key : new String[] {"onDeviceSpeech", "systemSpeech", "interactiveSpeech", "multiLanguageSpeech", "autoLanguageSwitch", "scanner"}) {
      assertTrue(key, full.getBoolean(key));
    }
    // speechVersion is 3 here, and StartTest sees the same value on a bare launch.
    assertEquals(3, full.getInt("speechVersion"));
  }

  @Test
  public void listenOnDeviceAsksForTheMicrophone() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    BridgeHarness refused = new BridgeHarness();
    // With empty options and on-device recognition off, listen is rejected before any permission
    // request.
    assertEquals("on_device_unavailable", refused.reject("PhoneCapture", "listen", "{}"));
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    // Once the flag is on, listen asks for RECORD_AUDIO, and denying it rejects the pending call
    // with microphone_denied.
    String denied = refused.post("PhoneCapture", "listen", "{}");
    refused.permit(false);
    assertEquals("microphone_denied", BridgeHarness.error(refused.answer(denied)));

    BridgeHarness app = new BridgeHarness();
    String listen = app.post("PhoneCapture", "listen", "{\"locale\":\"en-US\"}");
    app.permit(true);
    // Idling after the grant lets the plugin create and start the recognizer, which the shadow
    // then reports as the latest.
    shadowOf(Looper.getMainLooper()).idle();
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    Intent asked = shadowOf(recognizer).getLastRecognizerIntent();
    assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // With no allowNetwork, the recognizer intent carries the given locale and prefers offline
    // recognition.
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    // While one listen is pending, a second is rejected with speech_busy.
    assertEquals("speech_busy", app.reject("PhoneCapture", "listen", "{}"));
    // stop resolves on its own, and the pending listen still resolves with the results that arrive
    // afterwards.
    app.call("PhoneCapture", "stop", "{}");
    shadowOf(recognizer).triggerOnResults(heard("paid rent 500"));
    JSONObject text = BridgeHarness.data(app.answer(listen));
    assertEquals("paid rent 500", text.getString("text"));
    assertEquals("on-device", text.getString("engine"));
    // Once results arrive, the recognizer is destroyed and the answer names the on-device engine.
    assertTrue(shadowOf(recognizer).isDestroyed());
  }

  @Test
  public void listenEndsOnErrorTimeoutCancelAndPause() throws Exception {
    BridgeHarness app = new BridgeHarness();
    // RECORD_AUDIO is granted up front, so each listen skips the dialog and goes straight to the
    // recognizer.
    shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    String listen = app.post("PhoneCapture", "listen", "{}");
    shadowOf(Looper.getMainLooper()).idle();
    // ERROR_NETWORK is reported as speech_network_unavailable.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertEquals("speech_network_unavailable", BridgeHarness.error(app.answer(listen)));

    listen = app.post("PhoneCapture", "listen", "{}");
    // With no result, 30 seconds of main-looper time ends the listen with speech_timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("speech_timeout", BridgeHarness.error(app.answer(listen)));

    listen = app.post("PhoneCapture", "listen", "{}");
    // cancel rejects the pending listen with cancelled, resolves itself and destroys the
    // recognizer.
    String cancel = app.post("PhoneCapture", "cancel", "{}");
    assertEquals("cancelled", BridgeHarness.error(app.answer(listen)));
    BridgeHarness.data(app.answer(cancel));
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

    listen = app.post("PhoneCapture", "listen", "{}");
    shadowOf(Looper.getMainLooper()).idle();
    // Pausing the activity also ends a running listen with cancelled and destroys its recognizer.
    app.controller.pause();
    assertEquals("cancelled", BridgeHarness.error(app.answer(listen)));
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }

  @Test
  public void listenAutoUsesTheServiceRecognizerWithLanguageDetection() throws Exception {
    // With a recognition service installed, allowNetwork and locale auto, the plugin uses the
    // service recognizer with language detection turned on.
    installRecognitionService();
    BridgeHarness app = new BridgeHarness();
    shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    String listen = app.post("PhoneCapture", "listen", "{\"allowNetwork\":true,\"locale\":\"auto\"}");
    shadowOf(Looper.getMainLooper()).idle();
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    Intent asked = shadowOf(recognizer).getLastRecognizerIntent();
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, false));
    // Detection is limited to ar-EG and en-US, and offline recognition is not preferred because
    // network use is allowed.
    assertEquals(List.of("ar-EG", "en-US"), asked.getStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES));
    assertFalse(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
    // The phrase comes back unchanged, and the engine names the multilingual service path.
    shadowOf(recognizer).triggerOnResults(heard("دفعت الإيجار"));
    JSONObject text = BridgeHarness.data(app.answer(listen));
    assertEquals("دفعت الإيجار", text.getString("text"));
    assertEquals("phone-service-multilingual", text.getString("engine"));
  }

  @Test
  public void listenThroughTheSystemRecognizerActivity() throws Exception {
    BridgeHarness app = new BridgeHarness();
    String options = "{\"allowNetwork\":true,\"locale\":\"en-US\"}";
    // With allowNetwork set but neither a recognizer activity nor a recognition service installed,
    // listen is rejected with speech_unavailable.
    assertEquals("speech_unavailable", app.reject("PhoneCapture", "listen", options));

    // Once an activity handles ACTION_RECOGNIZE_SPEECH, listen starts it for a result and passes
    // the locale as EXTRA_LANGUAGE.
    installActivity(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
    String listen = app.post("PhoneCapture", "listen", options);
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals("en-US", started.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("coffee 45")));
    // RESULT_OK with EXTRA_RESULTS resolves with that text, and the engine is reported as
    // phone-service.
    shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, result);
    JSONObject text = BridgeHarness.data(app.answer(listen));
    assertEquals("coffee 45", text.getString("text"));
    assertEquals("phone-service", text.getString("engine"));

    listen = app.post("PhoneCapture", "listen", options);
    shadowOf(Looper.getMainLooper()).idle();
    // RESULT_CANCELED with no data rejects the listen with cancelled.
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", BridgeHarness.error(app.answer(listen)));
  }

  /** Runs scanReceipt: ReceiptScanActivity starts, the picker answers (or none is there), the result goes back. */
  private JSONObject scan(BridgeHarness app, int pickerResult, Uri picked) throws Exception {
    String id = app.post("PhoneCapture", "scanReceipt", "{}");
    // Idling lets MainActivity start ReceiptScanActivity for a result, which the activity shadow
    // records.
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
    // Robolectric only records the started intent, so the scan activity is built from that intent
    // and set up here.
    ReceiptScanActivity scanner = Robolectric.buildActivity(ReceiptScanActivity.class, started.intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The scanner has already finished only when no picker could be started; otherwise it must
    // have launched ACTION_GET_CONTENT through an IntentSender, and that request is answered with
    // the given result code and Uri.
    if (!scanner.isFinishing()) {
      assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
      int request = shadowOf(scanner).getLastIntentSenderRequest().requestCode;
      shadowOf(scanner).callOnActivityResult(request, pickerResult, picked == null ? null : new Intent().setData(picked));
    }
    assertTrue(scanner.isFinishing());
    // The scanner's result code and intent are handed back to MainActivity as its activity result,
    // which settles the pending scanReceipt call.
    shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    return app.answer(id);
  }

  @Test
  public void scanReceiptReturnsThePickedImageScaledDown() throws Exception {
    BridgeHarness app = new BridgeHarness();
    // No activity picks images yet, so getting the scan intent fails and the call reports
    // scanner_unavailable.
    assertEquals("scanner_unavailable", BridgeHarness.error(scan(app, 0, null)));

    installActivity(Intent.ACTION_GET_CONTENT, "image/*");
    assertEquals("cancelled", BridgeHarness.error(scan(app, Activity.RESULT_CANCELED, null)));

    File photo = File.createTempFile("receipt", ".jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // The answer for this 6000 by 4000 JPEG is 1500 by 1000: each side is a quarter of the
      // original, so the 3:2 shape is kept.
      Bitmap.createBitmap(6000, 4000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
    }
    String dataUrl = BridgeHarness.data(scan(app, Activity.RESULT_OK, Uri.fromFile(photo))).getString("dataUrl");
    assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
    // The base64 part after the data URL prefix is decoded, and only its bounds are read, so the
    // size can be checked without decoding any pixels.
    byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
    BitmapFactory.Options size = new BitmapFactory.Options();
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
    assertEquals(1500, size.outWidth);
    assertEquals(1000, size.outHeight);

    File text = File.createTempFile("receipt", ".jpg");
    // A file holding plain text can't be decoded as an image, which is reported as
    // image_decode_failed.
    Files.writeString(text.toPath(), "not a picture");
    assertEquals("image_decode_failed", BridgeHarness.error(scan(app, Activity.RESULT_OK, Uri.fromFile(text))));
  }
}
