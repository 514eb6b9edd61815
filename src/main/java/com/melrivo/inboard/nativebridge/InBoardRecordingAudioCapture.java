/*
 * Captures 16-bit mono audio at 48 kHz on a dedicated worker thread, taking app playback on
 * Android Q and later and, optionally, the microphone, and feeds a mixed stream to the encoder.
 * Each Source reads without blocking, places its frames on the recording clock's timeline and
 * hands them to the mixer. pump then pulls 10 ms chunks from the mixer and offers them to the
 * encoder, trailing the clock by 80 ms. The constructor blocks until the worker has started its
 * sources and restarted the clock, and throws otherwise. stopAndDrain waits for the worker to
 * flush up to the clock's end time, while close only raises the stop flag.
 */
package com.melrivo.inboard.nativebridge;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class InBoardRecordingAudioCapture implements AutoCloseable {
  private static final int RATE = 48000;
  /**
   * 80 ms of frames, which is 3840 at 48 kHz; the live mix trails clock time by this many frames.
   */
  private static final int LATENCY_FRAMES = RATE * 80 / 1000;
  private final InBoardRecordingClock clock;
  private final InBoardRecordingEncoder encoder;
  private final Consumer<String> failure;
  private final InBoardRecordingPcmMixer mixer;
  private final CountDownLatch ready = new CountDownLatch(1);
  private final CountDownLatch stopped = new CountDownLatch(1);
  private final Thread worker;
  /**
   * One 10 ms chunk of 480 mono samples, reused for every offer to the encoder.
   */
  private final short[] mixed = new short[RATE * 10 / 1000];
  private Source playback;
  private Source microphone;
  /**
   * Frames handed to the encoder so far, touched only on the worker thread. It is also the
   * timeline position of the next chunk.
   */
  private long emitted;
  private volatile boolean stopping;
  private volatile String error;

  InBoardRecordingAudioCapture(
      MediaProjection projection,
      boolean includeMic,
      InBoardRecordingClock clock,
      InBoardRecordingEncoder encoder,
      Consumer<String> failure) throws Exception {
    this.clock = clock;
    this.encoder = encoder;
    this.failure = failure;
    mixer = new InBoardRecordingPcmMixer(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, includeMic);
    worker = new Thread(() -> run(projection, includeMic), "InBoard audio capture");
    worker.start();
    // The worker counts ready down both on success and in its finally block, so an early failure
    // wakes this wait with error already set.
    if (!ready.await(8, TimeUnit.SECONDS) || error != null) {
      close();
      throw new IllegalStateException("AUDIO_CAPTURE_UNAVAILABLE");
    }
  }

  private void run(MediaProjection projection, boolean includeMic) {
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
      var min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (min <= 0) throw new IllegalStateException();
      // Buffer size in frames is at least a third of a second (16000), or the device minimum if
      // that is larger, and may not exceed one second. Byte sizes double it because samples are
      // 16-bit.
      var buffer = Math.max(RATE / 3, min);
      if (buffer > RATE) throw new IllegalStateException("AUDIO_CAPTURE_BUFFER_UNSUPPORTED");
      var format = new AudioFormat.Builder()
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Playback capture is limited to this app's own uid and to the media, game and unknown
        // usages.
        var config = new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUid(android.os.Process.myUid())
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build();
        var record = new AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer * 2)
            .setAudioPlaybackCaptureConfig(config)
            .build();
        // If Source rejects the record, it is released here because no Source owns it yet.
        try {
          playback = new Source(record, false, buffer);
        } catch (Exception caught) {
          record.release();
          throw caught;
        }
      }
      if (includeMic) {
        var record = new AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer * 2)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .build();
        try {
          microphone = new Source(record, true, buffer);
        } catch (Exception caught) {
          record.release();
          throw caught;
        }
      }
      // The clock is restarted only after every source is recording, so timeline zero falls after
      // capture has begun.
      clock.start();
      ready.countDown();
      while (!stopping) {
        if (playback != null) playback.read();
        if (microphone != null) microphone.read();
        // The target is clock time in frames minus the latency. At 1 s it is 48000 - 3840 = 44160,
        // and it is clamped to zero during the first 80 ms.
        pump(Math.max(0L, clock.timeUs() * RATE / 1_000_000L - LATENCY_FRAMES));
        Thread.sleep(5);
      }
      // After the stop flag is set, each source gets up to 12 more reads to empty its buffer,
      // ending early on an empty read.
      for (var source : new Source[]{playback, microphone}) {
        if (source == null) continue;
        for (var i = 0; i < 12; i++) {
          if (source.read() <= 0) break;
        }
      }
      // end is the full clock time in frames with no latency margin, so the tail held back during
      // live capture is emitted as well.
      var end = clock.timeUs() * RATE / 1_000_000L;
      var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
      while (emitted < end && System.nanoTime() < deadline) {
        pump(end);
        if (emitted < end) Thread.sleep(5);
      }
      // Falling short after two seconds counts as a failure, which stopAndDrain then reports.
      if (emitted < end) throw new IllegalStateException("AUDIO_CAPTURE_BACKPRESSURE");
    } catch (Exception ignored) {
      // Every failure collapses to one code, delivered to the callback on the main thread.
      error = "AUDIO_CAPTURE_FAILED";
      new Handler(Looper.getMainLooper()).post(() -> failure.accept(error));
    } finally {
      // Wakes a constructor still waiting when the worker fails before its sources start.
      ready.countDown();
      if (playback != null) playback.close();
      if (microphone != null) microphone.close();
      stopped.countDown();
    }
  }

  private final class Source {
    private final AudioRecord record;
    private final boolean mic;
    private final int capacity;
    private final short[] buffer = new short[4096];
    private final AudioTimestamp timestamp = new AudioTimestamp();
    /**
     * Total frames read since start, including those discarded while paused, so that it stays
     * aligned with the record's own frame positions.
     */
    private long readFrames;
    private long startedNs;

    Source(AudioRecord record, boolean mic, int capacity) {
      this.record = record;
      this.mic = mic;
      this.capacity = capacity;
      if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
      // Taken just before recording starts, this time is the timestamp base used whenever the
      // record gives no timestamp.
      startedNs = System.nanoTime();
      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
    }

    int read() {
      var count = record.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
      if (count < 0) throw new IllegalStateException("AUDIO_CAPTURE_READ_FAILED");
      if (count == 0) return 0;
      var firstFrame = readFrames;
      readFrames += count;
      // Frames read while paused are consumed and thrown away, so the record's buffer does not
      // fill up.
      if (clock.isPaused()) return count;
      var monotonic = startedNs / 1000L + firstFrame * 1_000_000L / RATE;
      if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
        // A device position more than one buffer's capacity ahead of the first frame just read
        // means capture fell behind, and that counts as a failure.
        if (timestamp.framePosition - firstFrame > capacity) throw new IllegalStateException("AUDIO_CAPTURE_BACKPRESSURE");
        // Extrapolates from the device timestamp. For example, framePosition 48000 and firstFrame
        // 47520 place the first frame 480 frames, or 10000 µs, before timestamp.nanoTime.
        monotonic = timestamp.nanoTime / 1000L + (firstFrame - timestamp.framePosition) * 1_000_000L / RATE;
      }
      // Drop leading frames that fall outside the active recording segment.
      var frame = 0;
      var mapping = clock.mapUs(monotonic);
      // mapUs returns -1 outside the current segment, so frames are stepped forward one at a time,
      // about 20 µs apart, until one maps.
      while (frame < count && mapping < 0) {
        frame++;
        mapping = clock.mapUs(monotonic + frame * 1_000_000L / RATE);
      }
      // If no frame maps, the whole read is dropped but still counted as read.
      if (frame == count) return count;
      if (frame > 0) System.arraycopy(buffer, frame, buffer, 0, count - frame);
      // The timeline time of the first kept frame becomes a frame index; for example, 500000 µs
      // becomes 24000.
      mixer.offer(mic, buffer, count - frame, mapping * RATE / 1_000_000L);
      return count - frame;
    }

    void close() {
      try {
        // Stop and release are tried separately, so a failing stop still releases the record.
        record.stop();
      } catch (Exception ignored) {
      }
      try {
        record.release();
      } catch (Exception ignored) {
      }
    }
  }

  private void pump(long targetFrame) {
    // Being more than one second (48000 frames) behind the target counts as backpressure.
    if (targetFrame - emitted > RATE) throw new IllegalStateException("AUDIO_CAPTURE_BACKPRESSURE");
    // At most 8 chunks, or 80 ms, go out per call.
    for (var i = 0; i < 8 && emitted < targetFrame; i++) {
      var count = (int) Math.min(mixed.length, targetFrame - emitted);
      // During live capture only full 10 ms chunks go out and a partial remainder waits. Once
      // stopping, a final partial chunk is allowed so that emitted can reach end exactly.
      if (!stopping && count != mixed.length) return;
      mixer.mix(emitted, mixed, count);
      var presentation = emitted * 1_000_000L / RATE;
      // Presentation time follows from frames emitted; for example, 480 frames gives 10000 µs. If
      // the encoder refuses the chunk, emitted stays put and the same chunk is offered again on
      // the next pump.
      if (!encoder.offerAudio(mixed, count, presentation)) return;
      emitted += count;
    }
  }

  boolean stopAndDrain() throws InterruptedException {
    stopping = true;
    // True only if the worker finished within 4 seconds and recorded no error.
    return stopped.await(4, TimeUnit.SECONDS) && error == null;
  }

  @Override
  public void close() {
    // Only signals the worker, which releases its records itself when it exits.
    stopping = true;
  }
}
