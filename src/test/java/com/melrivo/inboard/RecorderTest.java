/*
 * Exercises the InBoardScreenRecorder plug-in from start to stop. The microphone permission and
 * the screen-capture consent are answered through SystemSide, and each change of state is checked
 * against the stateChange events in order. Recordings are checked as .mp4 files in the cache's
 * recordings folder. Refusals, crop updates, a service started for a stale session and the
 * keep-awake flag are covered as well. Every test begins by listening for stateChange and ends by
 * stopping any recording and waiting for it to settle, because the recording state outlives a
 * single test.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.melrivo.inboard.nativebridge.InBoardRecordingService;

import host.SystemSide;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends AppHarness {
  private SystemSide system;

  @Before
  public void listen() throws Exception {
    // SystemSide is made per test around the harness's activity and is later told how to answer
    // the permission and consent prompts.
    system = new SystemSide(activity);
    call("InBoardScreenRecorder", "addListener", "{\"eventName\":\"stateChange\"}");
  }

  /** The service's state is static, as in the app: a recording left running ends before the next test. */
  @After
  public void stopRecording() throws Exception {
    // send returns the callbackId without waiting, and settled waits for either outcome, since
    // stop is refused when nothing records. Polling then allows up to 1500 × 10 ms = 15 s to reach
    // idle or interrupted, and falls through without failing if it never does.
    String stop = send("InBoardScreenRecorder", "stop", "{}");
    settled(stop);
    for (int step = 0; step < 1500; step++) {
      String state = call("InBoardScreenRecorder", "getState", "{}").getString("state");
      if (state.equals("idle") || state.equals("interrupted")) return;
      Thread.sleep(10);
    }
  }

  /** Waits for a call's outcome while the user and Android answer as given. */
  private JSObject answering(String callbackId, boolean grant, int consent) throws Exception {
    // Waits for the message with this callbackId while answering the prompts as given. Consent
    // data is supplied only for RESULT_OK, so a cancelled consent carries none.
    return await(message -> callbackId.equals(message.getString("callbackId")), () -> {
      system.answer(grant, consent, consent == Activity.RESULT_OK ? SystemSide.consent() : null);
      system.services();
      return null;
    });
  }

  private static String code(JSObject message) throws Exception {
    // Fails with the whole message if the call succeeded; otherwise gives the error code.
    assertFalse(message.toString(), message.getBoolean("success"));
    return message.getJSONObject("error").getString("code");
  }

  private void state(String expected) throws Exception {
    // Takes the next stateChange event, so the expected states must be checked in the order they
    // are emitted.
    assertEquals(expected, event("InBoardScreenRecorder", "stateChange").getString("state"));
  }

  /** Runs the main looper in step with real time, as the app runs while it records. */
  private static void runFor(long millis) throws InterruptedException {
    // Each 10 ms of real sleep is matched by idling the main looper 10 ms, so 500 ms runs about 50
    // steps and main-thread work keeps pace with the recorder.
    for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** Stops the recording and checks its file; gives its duration in ms. */
  private long stopped() throws Exception {
    // Stop emits stopping and then idle, and its result holds a file URI and the duration.
    JSObject result = call("InBoardScreenRecorder", "stop", "{}");
    state("stopping");
    state("idle");
    File file = new File(URI.create(result.getString("uri")));
    // Canonical paths are compared so that links in the cache path do not make equal folders
    // differ.
    assertEquals(new File(activity.getCacheDir(), "recordings").getCanonicalFile(), file.getParentFile().getCanonicalFile());
    assertTrue(file.getName().endsWith(".mp4"));
    assertTrue(result.toString(), file.length() > 0);
    return result.getLong("durationMs");
  }

  @Test
  public void recordingStartsPausesResumesAndStops() throws Exception {
    long start = System.nanoTime();
    // The microphone is granted and capture consent is given.
    JSObject started = answering(send("InBoardScreenRecorder", "start", "{\"withMicrophone\":true}"), true, Activity.RESULT_OK);
    assertTrue(started.toString(), started.getBoolean("success"));
    state("recording");
    JSObject snapshot = call("InBoardScreenRecorder", "getState", "{}");
    assertEquals("recording", snapshot.getString("state"));
    assertTrue(snapshot.getBoolean("supportsAppAudio"));
    runFor(500);
    assertEquals("paused", call("InBoardScreenRecorder", "pause", "{}").getString("state"));
    long paused = System.nanoTime();
    state("paused");
    // Pausing while already paused is refused.
    assertEquals("SCREEN_RECORDING_NOT_RECORDING", rejection("InBoardScreenRecorder", "pause", "{}"));
    runFor(1000);
    long resumed = System.nanoTime();
    assertEquals("recording", call("InBoardScreenRecorder", "resume", "{}").getString("state"));
    state("recording");
    // A start while a recording runs is refused as busy.
    assertEquals("SCREEN_RECORDING_BUSY", rejection("InBoardScreenRecorder", "start", "{}"));
    runFor(500);
    long durationMs = stopped();
    // Wall time from start to stop minus the paused interval. If stop comes 2.2 s after start and
    // the pause lasted 1.05 s, spentMs is 1150, and the recorded duration must fall above 0 and
    // below it.
    long spentMs = (System.nanoTime() - start - (resumed - paused)) / 1_000_000;
    assertTrue(durationMs + " of " + spentMs, durationMs > 0 && durationMs < spentMs);
    assertEquals("SCREEN_RECORDING_NOT_RECORDING", rejection("InBoardScreenRecorder", "stop", "{}"));
  }

  @Test
  public void croppedRecordingTakesNewCrops() throws Exception {
    // Updating the crop of a recording that was started without one is refused, even when the new
    // crop is null.
    assertEquals("SCREEN_RECORDING_CROP_NOT_ENABLED", rejection("InBoardScreenRecorder", "updateCrop", "{\"crop\":null}"));
    JSObject started = answering(send("InBoardScreenRecorder", "start",
      "{\"crop\":{\"x\":10,\"y\":10,\"width\":100,\"height\":80}}"), true, Activity.RESULT_OK);
    assertTrue(started.toString(), started.getBoolean("success"));
    state("recording");
    // A valid update keeps the state and still emits a stateChange for it.
    assertEquals("recording", call("InBoardScreenRecorder", "updateCrop",
      "{\"crop\":{\"x\":20,\"y\":20,\"width\":50,\"height\":40}}").getString("state"));
    state("recording");
    runFor(500);
    // A crop missing fields, or no crop key at all, is refused as invalid.
    assertEquals("SCREEN_RECORDING_INVALID_CROP", rejection("InBoardScreenRecorder", "updateCrop", "{\"crop\":{\"x\":20}}"));
    assertEquals("SCREEN_RECORDING_INVALID_CROP", rejection("InBoardScreenRecorder", "updateCrop", "{}"));
    // A refused crop leaves the recording's crop and state as they were.
    assertTrue(stopped() > 0);
  }

  @Test
  public void startRefusalsSettleThePendingCall() throws Exception {
    // Null, a bare number, zero width and an oversized width are each refused at once, before any
    // prompt is answered.
    for (String crop : new String[] {"null", "5", "{\"x\":0,\"y\":0,\"width\":0,\"height\":10}",
        "{\"x\":0,\"y\":0,\"width\":100000,\"height\":10}"}) {
      assertEquals(crop, "SCREEN_RECORDING_INVALID_CROP", rejection("InBoardScreenRecorder", "start", "{\"crop\":" + crop + "}"));
    }
    // A denied microphone fails the start even when consent would be given.
    assertEquals("MICROPHONE_PERMISSION_DENIED", code(answering(send("InBoardScreenRecorder", "start", "{}"), false, Activity.RESULT_OK)));
    // While this start waits for consent, a second start is busy and the state reads starting.
    String consent = send("InBoardScreenRecorder", "start", "{}");
    assertEquals("SCREEN_RECORDING_BUSY", rejection("InBoardScreenRecorder", "start", "{}"));
    assertEquals("starting", call("InBoardScreenRecorder", "getState", "{}").getString("state"));
    assertEquals("SCREEN_RECORDING_PERMISSION_DENIED", code(answering(consent, true, Activity.RESULT_CANCELED)));

    // Stopping during a pending start rejects the stop as cancelled and settles the pending start
    // the same way.
    String pending = send("InBoardScreenRecorder", "start", "{}");
    assertEquals("SCREEN_RECORDING_CANCELLED", rejection("InBoardScreenRecorder", "stop", "{}"));
    assertEquals("SCREEN_RECORDING_CANCELLED", code(settled(pending)));
  }

  @Test
  public void aStaleSessionStopsQuietly() throws Exception {
    String before = call("InBoardScreenRecorder", "getState", "{}").getString("state");
    // A service intent for an unknown session with valid consent makes the service stop itself
    // without changing state or sending the page anything.
    Intent stale = new Intent(activity, InBoardRecordingService.class)
      .putExtra("session", "stale").putExtra("captureResult", Activity.RESULT_OK).putExtra("captureData", SystemSide.consent());
    ServiceController<InBoardRecordingService> service = Robolectric.buildService(InBoardRecordingService.class, stale).create().startCommand(0, 1);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals(before, call("InBoardScreenRecorder", "getState", "{}").getString("state"));
    assertTrue(received.isEmpty());
  }

  @Test
  public void keepAwakeSetsAndClearsTheWindowFlag() throws Exception {
    // enabled true sets FLAG_KEEP_SCREEN_ON on the window; omitting enabled clears it.
    call("InBoardScreenRecorder", "setKeepAwake", "{\"enabled\":true}");
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    call("InBoardScreenRecorder", "setKeepAwake", "{}");
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
