package com.garroTo.roblox.math;

import java.awt.Color;

/** Immutable RGB color with components clamped to [0,1], mirroring Roblox Color3. */
public final class Color3 {

   // Standard colors
   public static final Color3 BLACK = new Color3(0f, 0f, 0f);
   public static final Color3 WHITE = new Color3(1f, 1f, 1f);
   public final float r, g, b; // all in [0, 1]

   /**
    * Out-of-range inputs are clamped silently, e.g. 1.3 becomes 1 and -0.2 becomes 0. lerp relies
    * on this for alpha outside [0,1].
    */
   public Color3(float r, float g, float b) {
      this.r = Math.clamp(r, 0f, 1f);
      this.g = Math.clamp(g, 0f, 1f);
      this.b = Math.clamp(b, 0f, 1f);
   }

   public Color3(double r, double g, double b) {
      // Values are narrowed to float before clamping.
      this((float) r, (float) g, (float) b);
   }

   // -------------------------------------------------------------------------
   // Factory
   // -------------------------------------------------------------------------

   /** Create from 0–255 RGB values. */
   public static Color3 fromRGB(double r, double g, double b) {
      // Maps 0–255 into [0,1]: 128 gives about 0.502, and anything above 255 clamps to 1.
      return new Color3((float)(r / 255.0), (float)(g / 255.0), (float)(b / 255.0));
   }

   /** Create from HSV (each in [0,1]). */
   public static Color3 fromHSV(double h, double s, double v) {
      // HSBtoRGB uses only the fractional part of hue, so h = 1.0 gives the same red as 0. The
      // result passes through 8-bit channels, so precision is 1/255.
      int rgb = Color.HSBtoRGB((float) h, (float) s, (float) v);
      int ir = (rgb >> 16) & 0xFF;
      int ig = (rgb >> 8) & 0xFF;
      int ib = rgb & 0xFF;
      return fromRGB(ir, ig, ib);
   }

   // -------------------------------------------------------------------------
   // Interpolation
   // -------------------------------------------------------------------------

   public Color3 lerp(Color3 goal, double alpha) {
      // Alpha 0 gives this color and 1 gives goal; values outside that range extrapolate and are
      // then clamped. Example: r 0.2 toward 0.6 at alpha 0.5 gives 0.4.
      return new Color3(
              (float)(r + (goal.r - r) * alpha),
              (float)(g + (goal.g - g) * alpha),
              (float)(b + (goal.b - b) * alpha)
      );
   }

   // -------------------------------------------------------------------------
   // Conversion
   // -------------------------------------------------------------------------

   /** Returns the color packed as an RGB int without alpha. */
   public int toRGBInt() {
      // Truncates rather than rounds, so 0.999 becomes 254, not 255. Components are clamped, so
      // each channel stays within 8 bits.
      int ir = (int)(r * 255);
      int ig = (int)(g * 255);
      int ib = (int)(b * 255);
      return (ir << 16) | (ig << 8) | ib;
   }

   /** Returns the color packed as an ARGB int with the given alpha in [0,1]. */
   public int toARGBInt(float alpha) {
      // With alpha 1 the top byte is 0xFF, so the result is negative as an int.
      int ia = (int)(alpha * 255);
      return (ia << 24) | toRGBInt();
   }

   @Override
   public String toString() {
      return String.format("%.3f, %.3f, %.3f", r, g, b);
   }
}
