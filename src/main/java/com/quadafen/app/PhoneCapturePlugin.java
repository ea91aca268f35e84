/*
 * Bridges receipt scanning and speech recognition to the web layer through Capacitor calls. For
 * scanning, scanReceipt opens ReceiptScanActivity, and receiptResult decodes the returned image
 * off the main thread, shrinks it, and resolves a JPEG data URL. For speech, listen picks one of
 * three routes: the system speech activity, an in-process network recognizer, or an on-device
 * recognizer, asking for microphone permission first where needed. pendingSpeech and
 * systemSpeechPending let only one speech request run at a time. finishSpeech is the shared exit
 * that clears the timeout, destroys the recognizer and settles the call, and stop, cancel, pause
 * and destroy all route through it or the recognizer.
 */
package com.quadafen.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@CapacitorPlugin(name = "PhoneCapture", permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
})
public class PhoneCapturePlugin extends Plugin {
    // Exists only between startRecognizer and finishSpeech, which nulls it, then cancels and
    // destroys it.
    private SpeechRecognizer recognizer;

    // The listen call waiting on the in-process recognizer; finishSpeech takes and clears it, so
    // the call is settled once even if an error, results and the deadline all fire.
    private PluginCall pendingSpeech;

    // True while the system speech activity is open; listen answers speech_busy while this or
    // pendingSpeech is set, and systemSpeechResult clears it.
    private boolean systemSpeechPending;

    // Reported as "engine" in the result; startRecognizer sets it for each session.
    private String activeEngine = "on-device";

    // Bound to the main looper, so the deadline runs on the same thread as the UI-thread code that
    // touches recognizer and pendingSpeech.
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Kept so finishSpeech can remove the pending 30-second timeout before it fires.
    private Runnable deadline;

    // The API level test comes first so the API 31 method is never called on older systems.
    private boolean onDeviceAvailable() {
        return Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var result = new JSObject();
            result.put("onDeviceSpeech", onDeviceAvailable());
            result.put("systemSpeech", new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .resolveActivity(getContext().getPackageManager()) != null);
            result.put("speechVersion", 3);
            result.put("interactiveSpeech", SpeechRecognizer.isRecognitionAvailable(getContext()));
            result.put("preferSystemSpeech", true);
            // Matches the condition under which listen and configureLanguage enable "auto"
            // language detection.
            result.put("multiLanguageSpeech", Build.VERSION.SDK_INT >= 34 && SpeechRecognizer.isRecognitionAvailable(getContext()));
            result.put("autoLanguageSwitch", Build.VERSION.SDK_INT >= 34);
            result.put("scanner", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void scanReceipt(PluginCall call) {
        getActivity().runOnUiThread(() ->
            startActivityForResult(call, new Intent(getContext(), ReceiptScanActivity.class), "receiptResult")
        );
    }

    @ActivityCallback
    private void receiptResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call is gone, so there is nothing to settle.
        if (call == null) return;
        // RESULT_FIRST_USER becomes scanner_unavailable; any other non-OK result or missing URI
        // becomes cancelled.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null)
            {
                // ReceiptScanActivity reports RESULT_FIRST_USER when the scanner could not be started
                call.reject(result.getResultCode() == Activity.RESULT_FIRST_USER ? "scanner_unavailable" : "cancelled");
                return;
            }
        // Decoding and compressing a large photo would block the UI thread, so this runs on its
        // own thread and settles the call from there.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                var uri = result.getData().getData();
                var bounds = new BitmapFactory.Options();
                // This first pass reads only the dimensions and allocates no pixels; zero or
                // unknown sizes mean the image can't be read.
                bounds.inJustDecodeBounds = true;
                try (var input = getContext().getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IllegalArgumentException();
                var options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longest side fits 2800. For 4000x3000: 4000/1
                // is over 2800, so the size becomes 2; 4000/2 = 2000 stops the loop, and the image
                // decodes near 2000x1500.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2800)
                    {
                        options.inSampleSize *= 2;
                    }
                // The stream is opened again because the first pass already read the first one.
                try (var input = getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) throw new IllegalArgumentException();
                var output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output);
                var response = new JSObject();
                response.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                call.resolve(response);
            } catch (Exception error) {
                // Every failure, including I/O errors and the size checks above, reaches JS as the
                // same image_decode_failed code.
                call.reject("image_decode_failed");
            } finally {
                // Frees the pixel memory after compression or failure; by then the bytes are
                // already encoded.
                if (bitmap != null) bitmap.recycle();
            }
        }, "receipt-decode").start();
    }

    @PluginMethod
    public void listen(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Blocks a second request on either speech route while one is running.
            if (pendingSpeech != null || systemSpeechPending) {
                call.reject("speech_busy");
                return;
            }
            var allowNetwork = Boolean.TRUE.equals(call.getBoolean("allowNetwork", false));
            var requestedLocale = call.getString("locale", "ar-EG");
            // "auto" on API 34+ or an interactive request needs the in-process online recognizer,
            // because the system activity path below never sets up language detection.
            var requiresServiceLanguages = ("auto".equals(requestedLocale) && Build.VERSION.SDK_INT >= 34)
                || (Boolean.TRUE.equals(call.getBoolean("interactive", false)) && SpeechRecognizer.isRecognitionAvailable(getContext()));
            if (allowNetwork) {
                if (requiresServiceLanguages) {
                    // The permission result comes back in microphoneResult, which reads
                    // allowNetwork again and starts the online recognizer.
                    if (getPermissionState("microphone") != PermissionState.GRANTED) {
                    requestPermissionForAlias("microphone", call, "microphoneResult");
                    return;
                }
                    startRecognizer(call, true);
                    return;
                }
                // The system activity records audio in its own UI, so this route asks for no
                // microphone permission here.
                var intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                configureSystemLanguage(intent, requestedLocale);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
                // Up to three alternatives come back, but systemSpeechResult uses only the first.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                    call.reject("speech_unavailable");
                    return;
                }
                try {
                    // Set before launch so an overlapping listen sees busy; reset if the launch
                    // throws, since no result callback would arrive to clear it.
                    systemSpeechPending = true;
                    startActivityForResult(call, intent, "systemSpeechResult");
                } catch (Exception error) {
                    systemSpeechPending = false;
                    call.reject("speech_unavailable");
                }
                return;
            }
            // Without network, only the on-device recognizer can serve the request.
            if (!onDeviceAvailable()) {
                call.reject("on_device_unavailable");
                return;
            }
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestPermissionForAlias("microphone", call, "microphoneResult");
                return;
            }
            startLocal(call);
        });
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("microphone_denied");
            return;
        }
        getActivity().runOnUiThread(() ->
            startRecognizer(call, Boolean.TRUE.equals(call.getBoolean("allowNetwork", false)))
        );
    }

    // Only "en-US" gives an en-US primary language; every other value, "auto" included, falls back
    // to ar-EG. With "auto" on API 34+, detection and switching are limited to those two
    // languages. The API level is a parameter, so the method can be called with any level.
    static void configureLanguage(Intent intent, String locale, int api) {
        var automatic = "auto".equals(locale);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US".equals(locale) ? "en-US" : "ar-EG");
        if (automatic && api >= 34) {
            var languages = new ArrayList<>(Arrays.asList("ar-EG", "en-US"));
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced");
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, languages);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, languages);
        }
    }

    static void configureSystemLanguage(Intent intent, String locale) {
        // No auto-detection here: "auto" and unknown locales become ar-EG, and offline is not
        // preferred.
        String language = "en-US".equals(locale) ? "en-US" : "ar-EG";
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
    }

    // Turns recognizer error codes into the string codes JS receives; any code not listed becomes
    // speech_not_understood.
    static String speechError(int error) {
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) return "microphone_denied";
        if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
            return "language_unavailable";
        if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
            return "speech_network_unavailable";
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) return "speech_busy";
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) return "speech_timeout";
        return "speech_not_understood";
    }

    private void startLocal(PluginCall call) {
        startRecognizer(call, false);
    }

    private void startRecognizer(PluginCall call, boolean online) {
        // Runs on the UI thread after permission is granted; it checks again that the chosen
        // engine exists, because microphoneResult arrives later.
        if (!online && (Build.VERSION.SDK_INT < 31 || !onDeviceAvailable())) {
            call.reject("on_device_unavailable");
            return;
        }
        if (online && !SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("speech_unavailable");
            return;
        }
        try {
            // Stored before the recognizer is created so the catch below can still reject this
            // call through finishSpeech.
            pendingSpeech = call;
            activeEngine = online ? "phone-service-multilingual" : "on-device";
            recognizer = online
                ? SpeechRecognizer.createSpeechRecognizer(getContext())
                : SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle params) {}
                public void onBeginningOfSpeech() {}
                // Each level change is sent to JS as a speechLevel event, for example to show
                // input volume.
                public void onRmsChanged(float rmsdB) {
                    var level = new JSObject();
                    level.put("rms", rmsdB);
                    notifyListeners("speechLevel", level);
                }
                public void onBufferReceived(byte[] buffer) {}
                public void onEndOfSpeech() {}
                public void onError(int error) {
                    finishSpeech(null, speechError(error));
                }
                public void onResults(Bundle results) {
                    var values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the top hypothesis is returned; a null or empty list rejects with
                    // speech_not_understood.
                    finishSpeech(values == null || values.isEmpty() ? null : values.get(0),
                        values == null || values.isEmpty() ? "speech_not_understood" : null);
                }
                public void onPartialResults(Bundle partialResults) {}
                public void onEvent(int eventType, Bundle params) {}
            });
            var intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            configureLanguage(intent, call.getString("locale", "ar-EG"), Build.VERSION.SDK_INT);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, !online);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            // If neither results nor an error arrive within 30 seconds, the call is rejected with
            // speech_timeout and the recognizer is torn down.
            deadline = () -> finishSpeech(null, "speech_timeout");
            handler.postDelayed(deadline, 30000);
            recognizer.startListening(intent);
        } catch (Exception error) {
            // Also tears down a recognizer that was created before the failure.
            finishSpeech(null, online ? "speech_unavailable" : "on_device_unavailable");
        }
    }

    private void finishSpeech(String text, String error) {
        // Safe to call repeatedly: a second call finds pendingSpeech null, only cleans up, and
        // settles nothing.
        var call = pendingSpeech;
        pendingSpeech = null;
        if (deadline != null) {
            handler.removeCallbacks(deadline);
            deadline = null;
        }
        if (recognizer != null) {
            var current = recognizer;
            recognizer = null;
            // Cancelling before destroying ends any recognition still running; recognizer is
            // nulled first so later checks skip it.
            current.cancel();
            current.destroy();
        }
        if (call == null) return;
        if (error != null) call.reject(error);
        else {
            var result = new JSObject();
            result.put("text", text);
            result.put("engine", activeEngine);
            call.resolve(result);
        }
    }

    @ActivityCallback
    private void systemSpeechResult(PluginCall call, ActivityResult result) {
        // Cleared before any other check so a lost call can't leave listen stuck on speech_busy.
        systemSpeechPending = false;
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null)
            {
                call.reject("cancelled");
                return;
            }
        var values = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (values == null || values.isEmpty()) {
            call.reject("speech_not_understood");
            return;
        }
        var response = new JSObject();
        response.put("text", values.get(0));
        response.put("engine", "phone-service");
        call.resolve(response);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // stopListening only ends audio capture; the pending listen call is settled later by
            // onResults or onError, while stop itself resolves at once.
            if (recognizer != null) recognizer.stopListening();
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejects a running in-process listen with cancelled, then resolves the cancel call
            // itself.
            finishSpeech(null, "cancelled");
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        // pendingSpeech is null on the system activity route, so pausing for that activity settles
        // nothing and only in-process recognition is ended.
        finishSpeech(null, "cancelled");
    }

    @Override
    protected void handleOnDestroy() {
        finishSpeech(null, "cancelled");
    }
}
