/*
 * Maps linear progress in the range 0 to 1 onto an eased progress curve, using static methods that
 * share no state. ease clamps the input, substitutes defaults for null arguments and dispatches on
 * direction. easeIn and easeOut hold one formula per style. easeInOut builds its curve from those
 * two by splitting time at 0.5.
 */
package com.garroTo.roblox.animation;

/**
 * Port of Roblox's easing function logic.
 * Implements standard Penner easing equations.
 */
public class EasingHelper {

    public enum EasingStyle {
        Linear, Sine, Back, Quad, Quart, Quint, Bounce, Elastic, Exponential, Circular, Cubic;

        /**
         * Matches ignoring case, so "quad" gives Quad; an unknown or null name falls back to
         * Linear.
         */
        public static EasingStyle fromString(String name) {
            for (EasingStyle s : values()) {
                if (s.name().equalsIgnoreCase(name)) return s;
            }
            return Linear;
        }
    }

    public enum EasingDirection {
        In, Out, InOut;

        /**
         * An unknown or null name falls back to Out rather than failing.
         */
        public static EasingDirection fromString(String name) {
            for (EasingDirection d : values()) {
                if (d.name().equalsIgnoreCase(name)) return d;
            }
            return Out;
        }
    }

    /**
     * Evaluates an eased time.
     * @param t The linear time input, clamped to 0.0 to 1.0.
     * @param style The easing style (Linear if null).
     * @param dir The easing direction (Out if null).
     * @return The eased time; Back and Elastic may leave the 0.0 to 1.0 range.
     */
    public static double ease(double t, EasingStyle style, EasingDirection dir) {
        // Out-of-range input is pinned first, so 1.2 is treated as 1.0 and -0.3 as 0.0.
        t = Math.clamp(t, 0.0, 1.0);
        if (style == null) style = EasingStyle.Linear;
        if (dir == null) dir = EasingDirection.Out;

        return switch (dir) {
            case In -> easeIn(t, style);
            case Out -> easeOut(t, style);
            case InOut -> easeInOut(t, style);
        };
    }

    private static double easeIn(double t, EasingStyle style) {
        return switch (style) {
            case Linear -> t;
            case Sine -> 1 - Math.cos((t * Math.PI) / 2);
            case Back -> {
                double c1 = 1.70158;
                double c3 = c1 + 1;
                yield c3 * t * t * t - c1 * t * t;
            }
            case Quad -> t * t;
            case Quart -> t * t * t * t;
            case Quint -> t * t * t * t * t;
            // Bounce In is the Bounce Out curve reflected through both axes: t = 0.25 gives 1 -
            // easeOut(0.75).
            case Bounce -> 1 - easeOut(1 - t, EasingStyle.Bounce);
            case Elastic -> {
                // The endpoints are pinned because the formula alone gives a small nonzero value
                // at t = 0.
                if (t == 0) yield 0.0;
                if (t == 1) yield 1.0;
                double c4 = (2 * Math.PI) / 3;
                yield -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * c4);
            }
            // Without the guard, t = 0 would give 2^-10, about 0.00098, instead of exactly 0.
            case Exponential -> t == 0 ? 0.0 : Math.pow(2, 10 * (t - 1));
            case Circular -> 1 - Math.sqrt(1 - t * t);
            case Cubic -> t * t * t;
        };
    }

    private static double easeOut(double t, EasingStyle style) {
        return switch (style) {
            case Linear -> t;
            case Sine -> Math.sin((t * Math.PI) / 2);
            case Back -> {
                double c1 = 1.70158;
                double c3 = c1 + 1;
                yield 1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2);
            }
            case Quad -> 1 - (1 - t) * (1 - t);
            case Quart -> 1 - Math.pow(1 - t, 4);
            case Quint -> 1 - Math.pow(1 - t, 5);
            case Bounce -> {
                double n1 = 7.5625;
                double d1 = 2.75;
                // Four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75; each later arc is
                // shifted to its own centre and raised. For t = 0.5, t becomes 0.5 - 0.5455 =
                // -0.0455, giving 7.5625 * 0.00207 + 0.75 ≈ 0.766.
                if (t < 1 / d1) {
                    yield n1 * t * t;
                } else if (t < 2 / d1) {
                    t -= 1.5 / d1;
                    yield n1 * t * t + 0.75;
                } else if (t < 2.5 / d1) {
                    t -= 2.25 / d1;
                    yield n1 * t * t + 0.9375;
                } else {
                    t -= 2.625 / d1;
                    yield n1 * t * t + 0.984375;
                }
            }
            case Elastic -> {
                if (t == 0) yield 0.0;
                if (t == 1) yield 1.0;
                double c4 = (2 * Math.PI) / 3;
                yield Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * c4) + 1;
            }
            // The formula alone would give 1 - 2^-10 at t = 1, so the endpoint is returned
            // exactly.
            case Exponential -> t == 1 ? 1.0 : 1 - Math.pow(2, -10 * t);
            case Circular -> Math.sqrt(1 - Math.pow(t - 1, 2));
            case Cubic -> 1 - Math.pow(1 - t, 3);
        };
    }

    private static double easeInOut(double t, EasingStyle style) {
        // With Quad, t = 0.25 gives easeIn(0.5) / 2 = 0.125, and t = 0.75 gives easeOut(0.5) / 2 +
        // 0.5 = 0.875. Both halves meet at 0.5.
        if (t < 0.5) {
            return easeIn(t * 2, style) / 2;
        } else {
            return easeOut((t - 0.5) * 2, style) / 2 + 0.5;
        }
    }
}
