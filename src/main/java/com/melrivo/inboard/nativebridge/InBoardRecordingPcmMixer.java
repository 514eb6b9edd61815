/*
 * Mixes playback and microphone PCM by absolute frame number. Each source keeps a one-second ring
 * of samples tagged with their frame, and mix uses a slot only if its tag matches, so missing or
 * overwritten frames read as silence.
 */
package com.melrivo.inboard.nativebridge;

import java.util.Arrays;

final class InBoardRecordingPcmMixer {
    static final int RATE = 48_000;
    static final int CHUNK = 480;
    private static final int CAPACITY = RATE;
    private final boolean playback, microphone;
    private final short[][] values = {new short[CAPACITY], new short[CAPACITY]};
    /**
     * A tag of -1 marks a slot never written.
     */
    private final long[][] frames = {new long[CAPACITY], new long[CAPACITY]};

    InBoardRecordingPcmMixer(boolean playback, boolean microphone) {
        this.playback = playback;
        this.microphone = microphone;
        Arrays.fill(frames[0], -1);
        Arrays.fill(frames[1], -1);
    }

    /**
     * Slot is frame % CAPACITY: frame 48_005 lands in slot 5, replacing frame 5.
     */
    void offer(boolean mic, short[] source, int length, long frame) {
        if (length < 0 || length > source.length || length > CAPACITY || frame < 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < length; i++) {
            long absolute = frame + i;
            int index = (int) (absolute % CAPACITY);
            values[mic ? 1 : 0][index] = source[i];
            frames[mic ? 1 : 0][index] = absolute;
        }
    }

    void mix(long frame, short[] target, int length) {
        if (length < 0 || length > target.length || length > CAPACITY || frame < 0) {
            throw new IllegalArgumentException();
        }
        for (int offset = 0; offset < length; offset++) {
            long absolute = frame + offset;
            int index = (int) (absolute % CAPACITY);
            int playbackSample = playback && frames[0][index] == absolute
                    ? values[0][index]
                    : 0;
            int micSample =
                    microphone && frames[1][index] == absolute ? values[1][index] : 0;
            // Both sources are halved before summing; the clamp then keeps results in 16-bit
            // range, e.g. -16384 + -16384 = -32768.
            if (playback && microphone) {
                playbackSample /= 2;
                micSample /= 2;
            }
            target[offset] =
                    (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, playbackSample + micSample));
        }
    }
}
