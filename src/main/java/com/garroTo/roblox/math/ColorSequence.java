/*
 * Maps normalized time to a color through keypoints in list order, blending linearly inside the
 * pair that brackets the time and holding the end colors beyond them. Each constructor stores an
 * immutable list.
 */
package com.garroTo.roblox.math;

import java.util.List;

/** A sequence of color keypoints over time. */
public final class ColorSequence {

   public static final class Keypoint {
      public final float time; // 0 to 1
      public final Color3 value;

      public Keypoint(float time, Color3 value) {
         this.time = time;
         this.value = value;
      }
   }

   public final List<Keypoint> keypoints;

   /** Single constant color. */
   public ColorSequence(Color3 singleColor) {
      this.keypoints = List.of(new Keypoint(0f, singleColor), new Keypoint(1f, singleColor));
   }

   /** Two-color gradient. */
   public ColorSequence(Color3 c0, Color3 c1) {
      this.keypoints = List.of(new Keypoint(0f, c0), new Keypoint(1f, c1));
   }

   public ColorSequence(List<Keypoint> keypoints) {
      // List.copyOf makes an unmodifiable copy and rejects null elements; times are neither sorted
      // nor range-checked, though sample expects them ascending.
      this.keypoints = List.copyOf(keypoints);
   }

   /** The color at the start of the sequence. */
   public Color3 getFirstColor() {
      return keypoints.isEmpty() ? Color3.WHITE : keypoints.get(0).value;
   }

   /** Sample the sequence color at normalized time t ∈ [0, 1]. */
   public Color3 sample(float t) {
      if (keypoints.isEmpty()) return Color3.WHITE;
      if (keypoints.size() == 1 || t <= keypoints.get(0).time) return keypoints.get(0).value;
      if (t >= keypoints.get(keypoints.size() - 1).time) return keypoints.get(keypoints.size() - 1).value;

      for (int i = 0; i < keypoints.size() - 1; i++) {
         Keypoint k0 = keypoints.get(i);
         Keypoint k1 = keypoints.get(i + 1);
         if (t >= k0.time && t <= k1.time) {
            float range = k1.time - k0.time;
            // Keypoints closer than 1e-5 would divide by nearly zero, so the earlier color is
            // used.
            if (range <= 1e-5f) return k0.value;
            // Example: keypoints at 0.2 and 0.6 with t = 0.3 give alpha 0.25.
            float alpha = (t - k0.time) / range;
            return k0.value.lerp(k1.value, alpha);
         }
      }
      return keypoints.get(keypoints.size() - 1).value;
   }
}
