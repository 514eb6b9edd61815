/*
 * Checks that the app's activity registers its plug-ins so calls reach them through the bridge,
 * and that its WebView's chrome client shows fullscreen views over the window until back is
 * pressed.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.melrivo.inboard.nativebridge.InBoardWebChromeClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
  @Test
  public void registeredPluginsAnswerAndACallReachesAPlugin() throws Exception {
    // The data root is a file URI for a folder inside the app's files directory.
    String expected = Uri.fromFile(new File(activity.getFilesDir(), "EysisREPO")).toString();
    assertEquals(expected, call("InBoardDownload", "getDataRoot", "{}").getString("uri"));
    // A request with no URL is refused as untrusted.
    assertEquals("UNTRUSTED_URL", rejection("InBoardHttp", "request", "{}"));
    assertEquals("com.melrivo.inboard.basic", call("InBoardAppUpdate", "check", "{}").getString("packageId"));
    call("InBoardLan", "stop", "{}");
    assertTrue(call("InBoardScreenRecorder", "getState", "{}").getBoolean("supportsPause"));
    // An unknown method and an unknown plug-in are both refused with UNIMPLEMENTED by the bridge,
    // before any plug-in runs.
    assertEquals("UNIMPLEMENTED", rejection("InBoardDownload", "missing", "{}"));
    assertEquals("UNIMPLEMENTED", rejection("InBoardNothing", "getDataRoot", "{}"));
  }

  @Test
  public void fullscreenViewCoversTheWindowUntilBack() {
    WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    assertTrue(client instanceof InBoardWebChromeClient);
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    View video = new View(activity);
    AtomicInteger firstHidden = new AtomicInteger();
    AtomicInteger secondHidden = new AtomicInteger();

    // Showing a view attaches it to the window's decor view and enables a back callback.
    client.onShowCustomView(video, firstHidden::incrementAndGet);
    assertSame(decor, video.getParent());
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

    // A second view while one is showing is refused by calling its own hide callback at once,
    // leaving the first in place.
    client.onShowCustomView(new View(activity), secondHidden::incrementAndGet);
    assertEquals(1, secondHidden.get());
    assertEquals(0, firstHidden.get());

    // Back detaches the first view, calls its hide callback once and disables the back callback.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertNull(video.getParent());
    assertEquals(1, firstHidden.get());
    assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }
}
