// Stand-in for Capacitor's runtime: the app's activity. Plug-ins are registered before onCreate,
// which makes the bridge with a WebView as content; lifecycle steps are forwarded to the plug-ins.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, initialPlugins);
  }

  @Override
  protected void onResume() {
    super.onResume();
    bridge.forEachPlugin(Plugin::handleOnResume);
  }

  @Override
  protected void onPause() {
    super.onPause();
    bridge.forEachPlugin(Plugin::handleOnPause);
  }

  @Override
  protected void onStop() {
    super.onStop();
    bridge.forEachPlugin(Plugin::handleOnStop);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    bridge.forEachPlugin(Plugin::handleOnDestroy);
    bridge.destroy();
  }
}
