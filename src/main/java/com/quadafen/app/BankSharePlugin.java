/*
 * Passes plain text shared into the activity's send intent to the web layer at most once, and
 * refuses empty, overlong or secret-looking text; consume just runs take on the activity's current
 * intent.
 */
package com.quadafen.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "BankShare")
public class BankSharePlugin extends Plugin {

  /**
   * Holds the same one-time-code and password phrases that eligible in BankMessagesPlugin rejects;
   * find matches them anywhere in the text.
   */
  private static final Pattern SECRET = Pattern.compile(
    "\\botp\\b|one[ -]?time|verification code|activation code|password|رمز التحقق|كود التحقق|كلمة المرور|رقم سري|رمز سري|رمز التأكيد",
    Pattern.CASE_INSENSITIVE
  );

  static JSObject take(Intent i) {
    JSObject r = new JSObject();
    if (i == null) return r;
    // Locking the intent keeps two concurrent consume calls from both reading the text before it
    // is removed.
    synchronized (i) {
      if (!Intent.ACTION_SEND.equals(i.getAction())
        || !"text/plain".equals(i.getType())
        || !i.hasExtra(Intent.EXTRA_TEXT)) {
        return r;
      }

      CharSequence value;
      try {
        value = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
      } catch (RuntimeException ignored) {
        i.removeExtra(Intent.EXTRA_TEXT);
        return r;
      }

      // The shared text is consumed once.
      i.removeExtra(Intent.EXTRA_TEXT);
      if (value == null) return r;

      String text = value.toString().trim();
      // The id is added before validation, so an empty result means nothing was shared, while an
      // id plus an error means text was refused.
      r.put("id", UUID.randomUUID().toString());
      if (text.isEmpty() || text.length() > 4000) {
        r.put("error", "invalid");
        return r;
      }
      if (SECRET.matcher(text).find()) {
        r.put("error", "secret");
        return r;
      }
      r.put("text", text);
      return r;
    }
  }

  @PluginMethod
  public void consume(PluginCall call) {
    call.resolve(take(getActivity().getIntent()));
  }
}
