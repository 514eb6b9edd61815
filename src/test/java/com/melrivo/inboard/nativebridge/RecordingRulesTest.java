/*
 * Unit-tests three recording helpers: the crop that turns page coordinates into display fractions,
 * the clock that leaves paused time out of recording time, and the PCM mixer that combines two
 * audio sources.
 */
package com.melrivo.inboard.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.melrivo.inboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
  @Test
  public void cropIsNormalisedToTheDisplayAndTracksTheWebView() throws Exception {
    // A real activity supplies the WebView whose screen position and density the crop uses.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.getBridge().getWebView();
    float density = activity.getResources().getDisplayMetrics().density;
    int[] at = new int[2];
    webView.getLocationOnScreen(at);
    Rect display = new Rect(0, 0, 1000, 2000);
    // Page pixels are scaled by density, offset by the WebView's screen position and divided by
    // the display size. At density 1 with the WebView at (0, 0), left is 100 / 1000 = 0.1, right
    // is 400 / 1000 = 0.4, top is 200 / 2000 = 0.1 and bottom is 600 / 2000 = 0.3.
    InBoardRecordingCrop crop = new InBoardRecordingCrop(new JSObject("{\"x\":100,\"y\":200,\"width\":300,\"height\":400}"), webView, display);
    assertEquals(new RectF((at[0] + 100 * density) / 1000, (at[1] + 200 * density) / 2000,
      (at[0] + 400 * density) / 1000, (at[1] + 600 * density) / 2000), crop.normalized);
    assertEquals(display, crop.displayBounds);
    assertTrue(crop.matches(webView));
    // A far-negative x, a negative height, a non-numeric x and a missing height each throw
    // IllegalArgumentException.
    for (String invalid : new String[] {"{\"x\":-2000,\"y\":0,\"width\":10,\"height\":10}", "{\"x\":0,\"y\":0,\"width\":10,\"height\":-1}",
        "{\"x\":\"a\",\"y\":0,\"width\":10,\"height\":10}", "{\"x\":0,\"y\":0,\"width\":10}"}) {
      assertThrows(invalid, IllegalArgumentException.class, () -> new InBoardRecordingCrop(new JSObject(invalid), webView, display));
    }
    // Moving the WebView makes the crop no longer match, since it was computed from the old
    // position.
    webView.setTranslationY(30);
    assertFalse(crop.matches(webView));
  }

  @Test
  public void clockFreezesWhilePausedAndMapsEachSegment() {
    // The clock reads nanoseconds from the supplier and reports microseconds. Paused at 2 s, it
    // still reads 2 s at 5 s. Resumed at 5 s, it reads 3 s at 6 s, and 5.5 s maps to 5.5 − 3 = 2.5
    // s. mapUs refuses 1 s, which lies in the earlier segment, while mapVideoUs maps it to segment
    // 0; 3 s falls inside the pause and maps to nothing.
    long[] now = {0};
    InBoardRecordingClock clock = new InBoardRecordingClock(() -> now[0]);
    now[0] = 2_000_000_000L;
    clock.pause();
    now[0] = 5_000_000_000L;
    assertEquals(2_000_000, clock.timeUs());
    assertEquals(-1, clock.mapUs(4_000_000));
    clock.resume();
    now[0] = 6_000_000_000L;
    assertEquals(3_000_000, clock.timeUs());
    assertEquals(2_500_000, clock.mapUs(5_500_000));
    assertEquals(-1, clock.mapUs(1_000_000));
    assertEquals(1_000_000, clock.mapVideoUs(1_000_000).timeUs);
    assertEquals(0, clock.mapVideoUs(1_000_000).segment);
    assertEquals(2_500_000, clock.mapVideoUs(5_500_000).timeUs);
    assertEquals(1, clock.mapVideoUs(5_500_000).segment);
    assertNull(clock.mapVideoUs(3_000_000));
    // Stopping while paused ends at the pause.
    now[0] = 7_000_000_000L;
    clock.pause();
    now[0] = 9_000_000_000L;
    clock.stop();
    assertEquals(4_000_000, clock.timeUs());
    assertEquals(-1, clock.mapUs(8_000_000));
    assertNull(clock.mapVideoUs(8_000_000));
  }

  @Test
  public void mixerDropsOverwrittenFramesAndHalvesTwoSources() {
    // With both sources enabled, samples are halved and summed: (30,000 + 20,000) / 2 = 25,000.
    // After the overwrite, frame 5 has only 20,000 left, giving 10,000, and frame 48,005 has only
    // 1,000, giving 500.
    InBoardRecordingPcmMixer both = new InBoardRecordingPcmMixer(true, true);
    both.offer(false, new short[] {30_000}, 1, 5);
    both.offer(true, new short[] {20_000}, 1, 5);
    short[] out = new short[1];
    both.mix(5, out, 1);
    assertEquals(25_000, out[0]);
    // Frame 48,005 lands in slot 5 and overwrites frame 5, which is then silence.
    both.offer(false, new short[] {1_000}, 1, 48_005);
    both.mix(5, out, 1);
    assertEquals(10_000, out[0]);
    both.mix(48_005, out, 1);
    assertEquals(500, out[0]);

    // With one source enabled, frames offered as the other source are left out and the kept
    // samples are not halved.
    InBoardRecordingPcmMixer playback = new InBoardRecordingPcmMixer(true, false);
    playback.offer(false, new short[] {30_000}, 1, 0);
    playback.offer(true, new short[] {20_000}, 1, 0);
    playback.mix(0, out, 1);
    assertEquals(30_000, out[0]);
    // A frame count of 2 for a one-sample array is refused.
    assertThrows(IllegalArgumentException.class, () -> playback.offer(false, new short[1], 2, 0));
  }
}
