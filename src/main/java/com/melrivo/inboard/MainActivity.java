/*
 * Starts the app's Capacitor bridge with five native plug-ins registered, then hands the activity
 * to InBoardWebChromeClient.install.
 */
package com.melrivo.inboard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.melrivo.inboard.nativebridge.InBoardAppUpdatePlugin;
import com.melrivo.inboard.nativebridge.InBoardDownloadPlugin;
import com.melrivo.inboard.nativebridge.InBoardHttpPlugin;
import com.melrivo.inboard.nativebridge.InBoardLanPlugin;
import com.melrivo.inboard.nativebridge.InBoardScreenRecorderPlugin;
import com.melrivo.inboard.nativebridge.InBoardWebChromeClient;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plug-ins must be registered before super.onCreate, because that call builds the bridge from
    // the registered list. A plug-in registered afterwards would not be loaded.
    registerPlugin(InBoardAppUpdatePlugin.class);
    registerPlugin(InBoardDownloadPlugin.class);
    registerPlugin(InBoardHttpPlugin.class);
    registerPlugin(InBoardLanPlugin.class);
    registerPlugin(InBoardScreenRecorderPlugin.class);
    super.onCreate(savedInstanceState);
    // This runs after super.onCreate, so the bridge and its WebView already exist.
    InBoardWebChromeClient.install(this);
  }
}
