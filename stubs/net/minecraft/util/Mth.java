/* Stand-in for Minecraft 1.21.1's net.minecraft.util.Mth (no registry here serves it). */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static int floor(double d) { return (int) Math.floor(d); }
    public static int ceil(double d) { return (int) Math.ceil(d); }
    /**
     * Exact Math.sin and Math.cos here, while the game's Mth.sin and cos read a lookup table, so
     * results differ slightly.
     */
    public static float sin(float f) { return (float) Math.sin(f); }
    public static float cos(float f) { return (float) Math.cos(f); }
    public static float sqrt(float f) { return (float) Math.sqrt(f); }
    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    public static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    public static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    public static float wrapDegrees(float d) {
        float f = d % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }

    public static double wrapDegrees(double d) {
        double f = d % 360.0;
        if (f >= 180.0) f -= 360.0;
        if (f < -180.0) f += 360.0;
        return f;
    }
}
