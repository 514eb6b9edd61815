/*
 * Replaces the WebView's chrome client to support HTML fullscreen content. A custom view from the
 * WebView is laid over the whole window, the system bars are hidden and a back-press callback is
 * enabled, and hiding undoes all three.
 */
package com.melrivo.inboard.nativebridge;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public final class InBoardWebChromeClient extends BridgeWebChromeClient {
  /**
   * Activity whose decor view hosts the fullscreen view.
   */
  private final Activity activity;
  /**
   * Non-null only while fullscreen, together with customViewCallback.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Starts disabled so normal back navigation is unaffected; while fullscreen, back leaves
   * fullscreen instead.
   */
  private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
    @Override
    public void handleOnBackPressed() {
      onHideCustomView();
    }
  };

  /**
   * Records whether the bars were visible before fullscreen, so leaving fullscreen restores them
   * only if they were shown.
   */
  private boolean barsWereVisible = true;

  private InBoardWebChromeClient(final Bridge bridge, final Activity activity) {
    super(bridge);
    this.activity = activity;
  }

  public static void install(final BridgeActivity activity) {
    final Bridge bridge = activity.getBridge();
    // Without a WebView the default client stays in place.
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }
    final InBoardWebChromeClient client = new InBoardWebChromeClient(bridge, activity);
    bridge.getWebView().setWebChromeClient(client);
    // Registered with the activity as lifecycle owner, so it is removed when the activity is
    // destroyed.
    activity.getOnBackPressedDispatcher().addCallback(activity, client.backCallback);
  }

  @Override
  public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
    // A second request while a view is already shown is refused by telling the WebView at once
    // that it is hidden.
    if (customView != null) {
      callback.onCustomViewHidden();
      return;
    }
    customView = view;
    customViewCallback = callback;
    view.setBackgroundColor(Color.BLACK);
    ((FrameLayout) activity.getWindow().getDecorView()).addView(
      view,
      new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    );
    final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
    // Missing insets are treated as visible bars.
    barsWereVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.systemBars());
    final WindowInsetsControllerCompat controller = barsController();
    // A swipe shows the bars briefly without leaving fullscreen.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
    backCallback.setEnabled(true);
  }

  @Override
  public void onHideCustomView() {
    final View view = customView;
    if (view == null) {
      return;
    }
    final ViewGroup parent = (ViewGroup) view.getParent();
    // The view may already be detached from its parent.
    if (parent != null) {
      parent.removeView(customView);
    }
    // The fields are cleared before the WebView is notified, so a re-entrant call returns early.
    final WebChromeClient.CustomViewCallback callback = customViewCallback;
    customView = null;
    customViewCallback = null;
    backCallback.setEnabled(false);
    if (barsWereVisible) {
      barsController().show(WindowInsetsCompat.Type.systemBars());
    }
    if (callback != null) {
      callback.onCustomViewHidden();
    }
  }

  private WindowInsetsControllerCompat barsController() {
    final View decorView = activity.getWindow().getDecorView();
    return WindowCompat.getInsetsController(activity.getWindow(), decorView);
  }
}
