/*
 * Keeps a recording timeline that excludes paused time, driven by an injectable nanosecond source,
 * and maps monotonic system instants in microseconds onto it. pause, resume and stop move between
 * segments, and each resume opens a new video interval that records the total paused time so far.
 * All methods are synchronized, so capture and control threads share one state. mapUs serves only
 * the current segment, while mapVideoUs can still place instants from earlier intervals that are
 * retained.
 */
package com.melrivo.inboard.nativebridge;

import java.util.ArrayDeque;
import java.util.function.LongSupplier;

final class InBoardRecordingClock {
  private static final int MAX_VIDEO_INTERVALS = 64;
  private final LongSupplier now;
  private long origin;
  private boolean paused;
  private boolean stopped;
  private long pauseStart;
  private long segmentStart;
  private long pausedNanos;
  private long stopNanos;
  private int segment;
  private final ArrayDeque<VideoInterval> videoIntervals = new ArrayDeque<>();

  InBoardRecordingClock(LongSupplier now) {
    this.now = now;
    start();
  }

  InBoardRecordingClock() {
    this(System::nanoTime);
  }

  synchronized void start() {
    origin = segmentStart = now.getAsLong();
    pausedNanos = 0;
    pauseStart = 0;
    segment = 0;
    paused = false;
    stopped = false;
    videoIntervals.clear();
    videoIntervals.addLast(new VideoInterval(origin, 0, 0));
  }

  synchronized void pause() {
    if (paused || stopped) return;
    pauseStart = now.getAsLong();
    paused = true;
    videoIntervals.getLast().endUs = pauseStart / 1_000L;
  }

  synchronized void resume() {
    if (!paused || stopped) return;
    var nowNs = now.getAsLong();
    pausedNanos += nowNs - pauseStart;
    segmentStart = nowNs;
    paused = false;
    segment++;
    // Only the 64 newest intervals are kept, so instants from a dropped interval later map to
    // null.
    if (videoIntervals.size() == MAX_VIDEO_INTERVALS) videoIntervals.removeFirst();
    videoIntervals.addLast(new VideoInterval(nowNs, pausedNanos, segment));
  }

  synchronized void stop() {
    if (stopped) return;
    // Stopping while paused sets the end at the pause start, so the paused stretch never counts.
    stopNanos = paused ? pauseStart : now.getAsLong();
    stopped = true;
    videoIntervals.getLast().endUs = stopNanos / 1_000L;
  }

  synchronized boolean isPaused() {
    return paused;
  }

  synchronized int segment() {
    return segment;
  }

  synchronized long timeUs() {
    var sampleNanos = stopped ? stopNanos : paused ? pauseStart : now.getAsLong();
    // For example, started at 0 s, paused from 5 s to 7 s and sampled at 8 s gives 8 - 0 - 2 = 6
    // s.
    return Math.max(0L, (sampleNanos - origin - pausedNanos) / 1_000L);
  }

  synchronized long mapUs(long systemUs) {
    // -1 marks instants the audio path must drop: any instant while paused, any before the current
    // segment began, and any at or after stop.
    if ((paused && !stopped)
        || systemUs < segmentStart / 1_000L
        || (stopped && systemUs >= stopNanos / 1_000L)) return -1L;
    return Math.max(0L, systemUs - origin / 1_000L - pausedNanos / 1_000L);
  }

  synchronized VideoTime mapVideoUs(long systemUs) {
    for (var interval : videoIntervals) {
      if (systemUs >= interval.startUs && systemUs < interval.endUs) {
        return new VideoTime(
            Math.max(0L, systemUs - origin / 1_000L - interval.pausedUs),
            interval.segment);
      }
    }
    // Null for instants inside a pause gap or in no retained interval.
    return null;
  }

  static final class VideoTime {
    final long timeUs;
    final int segment;

    VideoTime(long timeUs, int segment) {
      this.timeUs = timeUs;
      this.segment = segment;
    }
  }

  private static final class VideoInterval {
    final long startUs;
    final long pausedUs;
    final int segment;
    long endUs = Long.MAX_VALUE;

    VideoInterval(long startNs, long pausedNs, int segment) {
      startUs = startNs / 1_000L;
      pausedUs = pausedNs / 1_000L;
      this.segment = segment;
    }
  }
}
