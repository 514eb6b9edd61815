// Stand-in for Capacitor's runtime: the WebView's chrome client that the bridge installs.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
  protected final Bridge bridge;

  public BridgeWebChromeClient(Bridge bridge) {
    this.bridge = bridge;
  }
}
