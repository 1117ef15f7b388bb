/*
 * Implements 2D vector arithmetic in which every operation returns a new Vector2; multiplying or
 * dividing by another vector works per component, and lerp moves alpha of the way toward goal.
 */
package com.garroTo.roblox.math;

/** Immutable 2D vector, mirroring Roblox Vector2. */
public final class Vector2 {
    public final double x, y;

    public Vector2() { this(0, 0); }

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 add(Vector2 o) { return new Vector2(x + o.x, y + o.y); }
    public Vector2 sub(Vector2 o) { return new Vector2(x - o.x, y - o.y); }
    public Vector2 mul(double s) { return new Vector2(x * s, y * s); }
    public Vector2 mul(Vector2 o) { return new Vector2(x * o.x, y * o.y); }
    public Vector2 div(double s) { return new Vector2(x / s, y / s); }
    /**
     * Division works per component, so a zero component in o gives infinity or NaN, as Java
     * doubles do, rather than an exception.
     */
    public Vector2 div(Vector2 o) { return new Vector2(x / o.x, y / o.y); }
    public Vector2 negate() { return new Vector2(-x, -y); }
    public double magnitude() { return Math.sqrt(x * x + y * y); }

    /** The zero vector stays zero. */
    public Vector2 unit() {
        double m = magnitude();
        return m == 0 ? new Vector2() : div(m);
    }

    /**
     * An alpha of 0 gives this, 1 gives goal and 0.5 the midpoint; values outside 0 to 1
     * extrapolate.
     */
    public Vector2 lerp(Vector2 goal, double alpha) { return add(goal.sub(this).mul(alpha)); }

    @Override
    public String toString() { return Vector3.format(x) + ", " + Vector3.format(y); }
}
