/*
 * Hosts the Capacitor web app, registers the native plugins, and turns new intents into window
 * events the page can react to.
 */
package com.quadafen.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge.
    registerPlugin(PhoneCapturePlugin.class);
    registerPlugin(BankSharePlugin.class);
    registerPlugin(DeviceRemindersPlugin.class);
    registerPlugin(BankMessagesPlugin.class);
    super.onCreate(savedInstanceState);
  }
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this intent, which BankShare consume and launchTarget read.
    setIntent(intent);
    if (bridge != null) {
      if (intent.getBooleanExtra("openCommitments", false)) {
        bridge.triggerWindowJSEvent("fadely-open-commitments");
      }
      if (Intent.ACTION_SEND.equals(intent.getAction())) {
        bridge.triggerWindowJSEvent("fadely-bank-share");
      }
    }
  }
  @Override protected void load() { super.load();
    // Enables WebAuthn in the WebView only when the installed WebView supports it.
    if(bridge!=null&&WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION"))
      WebSettingsCompat.setWebAuthenticationSupport(bridge.getWebView().getSettings(),WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
  }
}
