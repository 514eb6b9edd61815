/*
 * Exercises the InBoardAppUpdate plug-in through the bridge. releasePage is checked for its body,
 * size cap and redirect refusal against the local https server. check is checked for the reason
 * code it gives at each install-source and build-type step.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppHarness {
  @Test
  public void releasePageIsFetchedWithinItsCap() throws Exception {
    https().enqueue(new MockResponse().setBody("<h1>1.0.1</h1>"));
    JSObject page = call("InBoardAppUpdate", "releasePage", "{}");
    assertEquals(true, page.get("ok"));
    assertEquals(200, page.getInt("status"));
    assertEquals("<h1>1.0.1</h1>", page.getString("text"));
    assertEquals("GET /app HTTP/1.1", https.takeRequest().getRequestLine());

    // 1_048_577 bytes is one byte past 1 MiB. The body is sent chunked with no Content-Length, so
    // the cap must be hit while reading.
    https.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[1_048_577]), 65536));
    assertEquals("RESPONSE_TOO_LARGE", rejection("InBoardAppUpdate", "releasePage", "{}"));
    // A redirect is refused rather than followed, even to another https URL.
    https.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "https://release-page.example/other"));
    assertEquals("REDIRECT_BLOCKED", rejection("InBoardAppUpdate", "releasePage", "{}"));
  }

  @Test
  public void checkResolvesWithTheReasonOfEachStep() throws Exception {
    // Installed with no installer (the device's state), then by Play.
    shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.melrivo.inboard.basic", null, null);
    // With no installer recorded, check resolves with checked false and the not-from-Play reason.
    JSObject check = call("InBoardAppUpdate", "check", "{}");
    assertEquals("com.melrivo.inboard.basic", check.getString("packageId"));
    assertEquals("1.0.0", check.getString("currentVersion"));
    assertFalse(check.getBoolean("checked"));
    assertEquals("not-installed-from-play", check.getString("reasonCode"));

    // Once Play is recorded as installer, the reason moves on to play-store-not-found, so the
    // install-source step now passes.
    shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.melrivo.inboard.basic", "com.android.vending", "com.android.vending");
    assertEquals("play-store-not-found", call("InBoardAppUpdate", "check", "{}").getString("reasonCode"));

    // debug-build is reported while Play is still the installer, so it wins over
    // play-store-not-found.
    activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertEquals("debug-build", call("InBoardAppUpdate", "check", "{}").getString("reasonCode"));
  }
}
