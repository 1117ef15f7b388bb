/*
 * Packs, unpacks and blends 32-bit ARGB colors. Each channel is read with an unsigned shift and a
 * 0xFF mask, worked on as a separate integer, and repacked through argb, which clamps every
 * channel to 0..255 before shifting it back into place. darken and lighten are just blends toward
 * opaque black or opaque white.
 */
package com.garroTo.client.gui;

/**
 * Small color helpers used by the GUI.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Blends all four channels, alpha included, along a straight line. The amount is clamped to
     * 0..1 first, so the result never leaves the range between the two colors. For example,
     * 0xFF000000 to 0xFFFFFFFF at 0.5 gives round(127.5) = 128 per color channel, which is
     * 0xFF808080.
     */
    public static int interpolateColor(int startColor, int endColor, float amount) {
        float clampedAmount = clamp01(amount);

        int startA = (startColor >>> 24) & 0xFF;
        int startR = (startColor >>> 16) & 0xFF;
        int startG = (startColor >>> 8) & 0xFF;
        int startB = startColor & 0xFF;

        int endA = (endColor >>> 24) & 0xFF;
        int endR = (endColor >>> 16) & 0xFF;
        int endG = (endColor >>> 8) & 0xFF;
        int endB = endColor & 0xFF;

        int a = Math.round(startA + (endA - startA) * clampedAmount);
        int r = Math.round(startR + (endR - startR) * clampedAmount);
        int g = Math.round(startG + (endG - startG) * clampedAmount);
        int b = Math.round(startB + (endB - startB) * clampedAmount);

        return argb(a, r, g, b);
    }

    /**
     * Replaces only the top byte. The alpha is clamped to 0..255 and the RGB bits of color are
     * kept as they are.
     */
    public static int withAlpha(int color, int alpha) {
        return (clampChannel(alpha) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Alpha is left unchanged. A factor above 1 can push a channel past 255, which is clamped:
     * 0x80 times 2 is 256, which becomes 255. A negative factor yields 0.
     */
    public static int multiplyBrightness(int color, float factor) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.round(((color >>> 16) & 0xFF) * factor);
        int g = Math.round(((color >>> 8) & 0xFF) * factor);
        int b = Math.round((color & 0xFF) * factor);

        return argb(a, clampChannel(r), clampChannel(g), clampChannel(b));
    }

    public static int darken(int color, float amount) {
        // The target is opaque black, so a translucent input also has its alpha pulled toward 255
        // by the same amount.
        return interpolateColor(color, 0xFF000000, clamp01(amount));
    }

    public static int lighten(int color, float amount) {
        return interpolateColor(color, 0xFFFFFFFF, clamp01(amount));
    }

    public static int argb(int a, int r, int g, int b) {
        return (clampChannel(a) << 24)
                | (clampChannel(r) << 16)
                | (clampChannel(g) << 8)
                | clampChannel(b);
    }

    public static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }

    public static int clampChannel(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
