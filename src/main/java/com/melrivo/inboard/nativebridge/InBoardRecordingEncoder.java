/*
 * Records a screen capture into an MPEG-4 file. An AVC encoder is fed through its input Surface
 * and an optional mono AAC encoder is fed with queued PCM chunks. All codec and muxer work runs on
 * one handler thread: the constructor builds them there, then a tick that reposts itself every 5
 * ms feeds audio, drains both encoders and writes samples, holding them in memory until every
 * expected track exists. finish, close and failures all end in release, which runs once, decides
 * validity and counts down the latch that finish waits on.
 */
package com.melrivo.inboard.nativebridge;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class InBoardRecordingEncoder implements AutoCloseable {
    /**
     * Limit on bytes held in pending before the muxer starts: 4 << 20 is 4 MiB.
     */
    private static final int MAX_PENDING_BYTES = 4 << 20;
    private final HandlerThread thread = new HandlerThread("InBoard codecs");
    private final Handler handler;
    private final InBoardRecordingClock clock;
    private final boolean withAudio;
    private final Consumer<String> failure;
    /**
     * Hand-off from offerAudio callers to the codec thread; offer returns false instead of
     * blocking once 8 chunks wait.
     */
    private final ArrayBlockingQueue<Pcm> input = new ArrayBlockingQueue<>(8);
    /**
     * Copies of encoded packets produced before the muxer starts, written in arrival order once
     * all tracks are added.
     */
    private final ArrayList<Packet> pending = new ArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private MediaCodec video, audio;
    private MediaMuxer muxer;
    private Surface surface;
    /**
     * These flags are touched only on the codec thread; audioEnd starts true without audio, so the
     * stop check in tick waits only for video.
     */
    private boolean muxing, stopping, videoEnd, audioEnd, audioInputEnd;
    /**
     * acceptedSegment of -1 matches no segment, so the first video frame written must be a key
     * frame.
     */
    private int videoTrack = -1, audioTrack = -1, pendingBytes, videoSamples, audioSamples,
            acceptedSegment = -1;
    /**
     * lastVideo and lastAudio hold the last written timestamps, used to drop non-increasing ones;
     * nextKeyFrameRequest is a System.nanoTime gate.
     */
    private long lastVideo = -1, lastAudio = -1, stopDeadline, nextKeyFrameRequest;
    /**
     * Volatile because other threads read them: offerAudio checks closed, and finish reads valid
     * after the latch.
     */
    private volatile boolean valid, closed;
    private volatile long durationUs;
    private volatile String fatal, codecFailure;
    private volatile String phase = "setup";

    /**
     * Blocks up to 10 seconds while setup runs on the codec thread; on error or timeout it posts a
     * release and rethrows, and ticking only starts after success.
     */
    InBoardRecordingEncoder(
            File output,
            int width,
            int height,
            boolean withAudio,
            InBoardRecordingClock clock,
            Consumer<String> failure)
            throws Exception {
        this.clock = clock;
        this.withAudio = withAudio;
        this.failure = failure;
        audioEnd = !withAudio;
        thread.start();
        handler = new Handler(thread.getLooper());
        FutureTask<Void> setup =
                new FutureTask<>(
                        () -> {
                            muxer =
                                    new MediaMuxer(
                                            output.getAbsolutePath(),
                                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            MediaFormat videoFormat =
                                    MediaFormat.createVideoFormat(
                                            MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                            videoFormat.setInteger(
                                    MediaFormat.KEY_COLOR_FORMAT,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000);
                            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                            videoFormat.setInteger(
                                    MediaFormat.KEY_PROFILE,
                                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                            // KEY_MAX_B_FRAMES exists from API 29; with no B-frames video output
                            // stays in presentation order, which drain needs because it drops any
                            // timestamp not above the last one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                videoFormat.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                            }
                            video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                            video.configure(
                                    videoFormat,
                                    null,
                                    null,
                                    MediaCodec.CONFIGURE_FLAG_ENCODE);
                            // The input surface must be created after configure and before start.
                            surface = video.createInputSurface();
                            video.start();
                            if (withAudio) {
                                MediaFormat audioFormat =
                                        MediaFormat.createAudioFormat(
                                                MediaFormat.MIMETYPE_AUDIO_AAC, InBoardRecordingPcmMixer.RATE, 1);
                                audioFormat.setInteger(
                                        MediaFormat.KEY_AAC_PROFILE,
                                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
                                // A full CHUNK of 480 samples needs 960 bytes, within this
                                // 4096-byte limit.
                                audioFormat.setInteger(
                                        MediaFormat.KEY_MAX_INPUT_SIZE,
                                        4096);
                                audio =
                                        MediaCodec.createEncoderByType(
                                                MediaFormat.MIMETYPE_AUDIO_AAC);
                                audio.configure(
                                        audioFormat,
                                        null,
                                        null,
                                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                                audio.start();
                            }
                            return null;
                        });
        handler.post(setup);
        try {
            setup.get(10, TimeUnit.SECONDS);
            handler.post(this::tick);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    Surface surface() {
        return surface;
    }

    long durationMs() {
        // Integer division truncates, e.g. 1_500_999 us gives 1500 ms.
        return durationUs / 1_000;
    }

    String failureCode() {
        return fatal;
    }

    String diagnosticState() {
        return "phase="
                + phase
                + " queuedPcm="
                + input.size()
                + " durationUs="
                + durationUs
                + " closed="
                + closed
                + " fatal="
                + fatal
                + " codecFailure="
                + codecFailure;
    }

    /**
     * Returns false when audio is off, the encoder is closed or failed, length is outside
     * 1..CHUNK, pts is negative, or the queue is full; Pcm copies the samples, so the caller may
     * reuse its array.
     */
    boolean offerAudio(short[] samples, int length, long pts) {
        if (!withAudio || closed || fatal != null || length < 1
                || length > InBoardRecordingPcmMixer.CHUNK || pts < 0) return false;
        return input.offer(new Pcm(samples, length, pts));
    }

    void requestKeyFrame() {
        // Runs on the codec thread; clearing the gate makes this request bypass the 50 ms
        // throttle.
        handler.post(() -> {
            if (closed || video == null) return;
            try {
                nextKeyFrameRequest = 0;
                requestSyncFrame();
            } catch (Exception e) {
                fail("SCREEN_RECORDING_ENCODER_FAILED");
            }
        });
    }

    /**
     * At most one sync-frame request per 50 ms: a call at t sets the gate to t+50 ms and later
     * calls before then return without asking.
     */
    private void requestSyncFrame() {
        long now = System.nanoTime();
        if (now < nextKeyFrameRequest) return;
        nextKeyFrameRequest = now + TimeUnit.MILLISECONDS.toNanos(50);
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        video.setParameters(parameters);
    }

    /**
     * One pass feeds audio, drains video then audio, and then finalizes once every end of stream
     * is seen, fails once the stop deadline passes, or reposts itself.
     */
    private void tick() {
        if (closed) return;
        try {
            phase = "feedAAC";
            feedAudio();
            phase = "drainH264";
            drain(video, true);
            if (audio != null) {
                phase = "drainAAC";
                drain(audio, false);
            }
            if (stopping && videoEnd && audioEnd) {
                release(true);
            } else if (stopping && System.nanoTime() > stopDeadline) {
                throw new IllegalStateException("SCREEN_RECORDING_ENCODER_TIMEOUT");
            } else handler.postDelayed(this::tick, 5);
        } catch (Exception e) {
            // Keeps the codec's diagnostic text, or the exception class name, for diagnosticState;
            // the reported code stays generic.
            codecFailure =
                    e instanceof MediaCodec.CodecException
                            ? ((MediaCodec.CodecException) e).getDiagnosticInfo()
                            : e.getClass().getSimpleName();
            fail("SCREEN_RECORDING_ENCODER_FAILED");
        }
    }

    /**
     * Moves up to 8 chunks per tick into codec input buffers. A chunk leaves the queue only after
     * it is queued to the codec, so if no input buffer is free it waits for the next tick. Once
     * stopping with an empty queue, an empty end-of-stream buffer is sent and no more input is
     * accepted.
     */
    private void feedAudio() {
        if (audio == null || audioInputEnd) return;
        for (int queued = 0; queued < 8; queued++) {
            Pcm chunk = input.peek();
            if (chunk == null && !stopping) return;
            int index = audio.dequeueInputBuffer(0);
            if (index < 0) return;
            ByteBuffer buffer = audio.getInputBuffer(index);
            if (buffer == null) throw new IllegalStateException();
            ((Buffer) buffer).clear();
            // Samples go in as little-endian 16-bit PCM, two bytes each.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if (chunk == null) {
                audio.queueInputBuffer(index, 0, 0, clock.timeUs(),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                audioInputEnd = true;
                return;
            }
            // e.g. 480 samples need 960 bytes; a smaller input buffer is treated as a failure.
            if (buffer.remaining() < chunk.samples.length * 2) {
                throw new IllegalStateException();
            }
            for (short sample : chunk.samples) buffer.putShort(sample);
            audio.queueInputBuffer(
                    index, 0, chunk.samples.length * 2, chunk.timeUs, 0);
            input.remove();
        }
    }

    /**
     * Pulls at most 16 output events per call without waiting, so one codec cannot hold the
     * thread.
     */
    private void drain(MediaCodec codec, boolean isVideo) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int step = 0; step < 16; step++) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (isVideo) {
                    // A second format change for a track already added is treated as a failure.
                    if (videoTrack >= 0) throw new IllegalStateException();
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                } else {
                    if (audioTrack >= 0) throw new IllegalStateException();
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                }
                // The muxer starts only when video and, if enabled, audio tracks exist; buffered
                // packets are written first so order is kept.
                if (!muxing && videoTrack >= 0 && (!withAudio || audioTrack >= 0)) {
                    muxer.start();
                    muxing = true;
                    for (Packet packet : pending) write(packet.video, packet.data, packet.info);
                    pending.clear();
                    pendingBytes = 0;
                }
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (index < 0) continue;
            try {
                // End of stream is noted before the size check because that buffer may be empty
                // and would otherwise be skipped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (isVideo) videoEnd = true;
                    else audioEnd = true;
                }
                // Codec-config buffers are not written as samples; the track format passed to
                // addTrack carries that data.
                if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    continue;
                }
                // 2 << 20 is 2 MiB per encoded buffer.
                if (info.size > 2 << 20) throw new IllegalStateException("ENCODED_FRAME_TOO_LARGE");
                if (isVideo) {
                    InBoardRecordingClock.VideoTime mapped = clock.mapVideoUs(
                            info.presentationTimeUs);
                    // Frames the clock does not map, or that would not move time forward, are
                    // dropped.
                    if (mapped == null || mapped.timeUs <= lastVideo) continue;
                    long out = mapped.timeUs;
                    int segment = mapped.segment;
                    // After a segment change, frames are discarded until a key frame arrives, each
                    // discard asking (throttled) for a sync frame.
                    if (acceptedSegment != segment
                            && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                        requestSyncFrame();
                        continue;
                    }
                    acceptedSegment = segment;
                    info.presentationTimeUs = out;
                    lastVideo = out;
                    videoSamples++;
                } else {
                    // Negative times clamp to 0; with lastAudio starting at -1 the first 0 is kept
                    // and any later 0 is dropped.
                    info.presentationTimeUs = Math.max(0, info.presentationTimeUs);
                    if (info.presentationTimeUs <= lastAudio) continue;
                    lastAudio = info.presentationTimeUs;
                    audioSamples++;
                }
                ByteBuffer output = codec.getOutputBuffer(index);
                if (output == null) throw new IllegalStateException();
                ((Buffer) output).position(info.offset);
                ((Buffer) output).limit(info.offset + info.size);
                if (muxing) write(isVideo, output, info);
                else {
                    // Before the muxer starts, at most 128 packets and MAX_PENDING_BYTES may wait;
                    // more is treated as a failure.
                    if (pending.size() >= 128
                            || pendingBytes + info.size > MAX_PENDING_BYTES) {
                        throw new IllegalStateException("MUXER_BACKPRESSURE");
                    }
                    // Packet copies the bytes because the codec buffer is released in the finally
                    // below.
                    pending.add(new Packet(isVideo, output, info));
                    pendingBytes += info.size;
                }
            } finally {
                // Runs on every path, including continue and exceptions, so output buffers always
                // return to the codec.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void write(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
        phase = isVideo ? "writeH264" : "writeAAC";
        muxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
        // Duration is the largest presentation time written, not the span from the first sample.
        durationUs = Math.max(durationUs, info.presentationTimeUs);
    }

    /**
     * The first failure wins; it releases without finalizing and reports the code on the main
     * thread.
     */
    private void fail(String code) {
        if (fatal != null) return;
        fatal = code;
        release(false);
        new Handler(Looper.getMainLooper()).post(() -> failure.accept(code));
    }

    /**
     * Blocks the caller: posts the stop request, then waits up to 10 seconds for release. tick's
     * own 8-second deadline usually fails the run first; on a wait timeout close is posted and
     * false returned, otherwise the result of release.
     */
    boolean finish() throws InterruptedException {
        handler.post(() -> {
            if (closed || stopping) return;
            stopping = true;
            stopDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            try {
                // Ends video input at the surface; audio end of stream is sent later by feedAudio
                // once its queue drains.
                video.signalEndOfInputStream();
            } catch (Exception e) {
                fail("SCREEN_RECORDING_ENCODER_FAILED");
            }
        });
        if (!finished.await(10, TimeUnit.SECONDS)) {
            close();
            return false;
        }
        return valid;
    }

    /**
     * Runs once and drops queued callbacks so no tick follows. The file counts as valid only when
     * finalizing without a failure, with the muxer started, at least one video sample, and an
     * audio sample when audio is on; any stop or release exception clears that.
     */
    private void release(boolean finalize) {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        boolean ok =
                finalize
                        && fatal == null
                        && muxing
                        && videoSamples > 0
                        && (!withAudio || audioSamples > 0);
        for (MediaCodec codec : new MediaCodec[] {video, audio}) {
            if (codec == null) continue;
            try {
                codec.stop();
            } catch (Exception ignored) {
                ok = false;
            }
            try {
                codec.release();
            } catch (Exception ignored) {
                ok = false;
            }
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception ignored) {
                ok = false;
            }
            surface = null;
        }
        if (muxer != null) {
            try {
                // Stopping is only attempted on a muxer that was started.
                if (muxing) muxer.stop();
            } catch (Exception ignored) {
                ok = false;
            }
            try {
                muxer.release();
            } catch (Exception ignored) {
                ok = false;
            }
            muxer = null;
        }
        pending.clear();
        input.clear();
        valid = ok;
        // Wakes finish, which then reads valid.
        finished.countDown();
        thread.quitSafely();
    }

    @Override
    public void close() {
        // Release is posted to the codec thread so it never runs alongside a tick.
        if (!closed) handler.post(() -> release(false));
    }

    private static final class Pcm {
        final short[] samples;
        final long timeUs;

        /**
         * Keeps only the first length samples, so chunks have the exact size queued to the codec.
         */
        Pcm(short[] source, int length, long time) {
            samples = Arrays.copyOf(source, length);
            timeUs = time;
        }
    }

    private static final class Packet {
        final boolean video;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        /**
         * Copies the bytes between the position and limit drain set into a heap buffer, with the
         * offset rebased to 0.
         */
        Packet(boolean video, ByteBuffer source, MediaCodec.BufferInfo sourceInfo) {
            this.video = video;
            data = ByteBuffer.allocate(sourceInfo.size);
            ((Buffer) data.put(source)).flip();
            info = new MediaCodec.BufferInfo();
            info.set(
                    0,
                    sourceInfo.size,
                    sourceInfo.presentationTimeUs,
                    sourceInfo.flags);
        }
    }
}
