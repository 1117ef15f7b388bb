/*
 * Describes a scalar curve as a list of timed keypoints and evaluates it by linear interpolation,
 * adding each keypoint's envelope scaled by a caller's offset. The constructors build a two-point
 * constant or ramp over time 0 to 1, or copy a given list, and sample clamps any t outside the end
 * times.
 */
package com.garroTo.roblox.math;

import java.util.List;

public final class NumberSequence {
    public static final class Keypoint {
        public final float time;
        public final float value;
        public final float envelope;

        public Keypoint(float time, float value, float envelope) {
            this.time = time;
            this.value = value;
            this.envelope = envelope;
        }

        /**
         * Envelope 0 makes the sampled value ignore any envelope offset.
         */
        public Keypoint(float time, float value) {
            this(time, value, 0.0F);
        }
    }

    public final List<Keypoint> keypoints;

    public NumberSequence(float val) {
        this.keypoints = List.of(new Keypoint(0f, val), new Keypoint(1f, val));
    }

    public NumberSequence(float v0, float v1) {
        this.keypoints = List.of(new Keypoint(0f, v0), new Keypoint(1f, v1));
    }

    /**
     * List.copyOf yields an unmodifiable list and throws on a null list or a null element.
     */
    public NumberSequence(List<Keypoint> keypoints) { this.keypoints = List.copyOf(keypoints); }

    public float sample(float t) {
        return sample(t, 0.0F);
    }

    public float sample(float t, float envelopeOffset) {
        if (keypoints.isEmpty()) return 0.0f;
        if (keypoints.size() == 1 || t <= keypoints.get(0).time) {
            Keypoint first = keypoints.get(0);
            return first.value + first.envelope * envelopeOffset;
        }
        if (t >= keypoints.get(keypoints.size() - 1).time) {
            Keypoint last = keypoints.get(keypoints.size() - 1);
            return last.value + last.envelope * envelopeOffset;
        }
        for (int i = 0; i < keypoints.size() - 1; i++) {
            Keypoint k0 = keypoints.get(i);
            Keypoint k1 = keypoints.get(i + 1);
            if (t >= k0.time && t <= k1.time) {
                float range = k1.time - k0.time;
                // Keypoints at (nearly) the same time: avoid dividing by zero
                if (range <= 1e-05F) {
                    return k0.value + k0.envelope * envelopeOffset;
                }
                // Example: keypoints (0, 10) and (1, 20) with t = 0.25 give alpha 0.25 and 10 + 10
                // × 0.25 = 12.5.
                float alpha = (t - k0.time) / range;
                float v0 = k0.value + k0.envelope * envelopeOffset;
                float v1 = k1.value + k1.envelope * envelopeOffset;
                return v0 + (v1 - v0) * alpha;
            }
        }
        // Reached when no segment contains t, for example a NaN t, since every comparison with NaN
        // is false.
        Keypoint last = keypoints.get(keypoints.size() - 1);
        return last.value + last.envelope * envelopeOffset;
    }
}
