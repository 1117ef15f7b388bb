/*
 * Implements 3D vector arithmetic for the math package; each operation returns a new vector, so
 * the shared ZERO, ONE and Y_AXIS constants can be reused anywhere. format is shared with the
 * toString methods of the other math types.
 */
package com.garroTo.roblox.math;

/** Immutable 3D vector, mirroring Roblox Vector3. */
public final class Vector3 {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);
    public static final Vector3 ONE = new Vector3(1, 1, 1);
    public static final Vector3 Y_AXIS = new Vector3(0, 1, 0);

    public final double x, y, z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 add(Vector3 o) { return new Vector3(x + o.x, y + o.y, z + o.z); }
    public Vector3 sub(Vector3 o) { return new Vector3(x - o.x, y - o.y, z - o.z); }
    public Vector3 mul(double s) { return new Vector3(x * s, y * s, z * s); }
    public Vector3 mul(Vector3 o) { return new Vector3(x * o.x, y * o.y, z * o.z); }
    public Vector3 div(double s) { return new Vector3(x / s, y / s, z / s); }
    public Vector3 div(Vector3 o) { return new Vector3(x / o.x, y / o.y, z / o.z); }
    public Vector3 negate() { return new Vector3(-x, -y, -z); }
    public double dot(Vector3 o) { return x * o.x + y * o.y + z * o.z; }

    public Vector3 cross(Vector3 o) {
        // This is the right-handed cross product: (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1).
        return new Vector3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double magnitude() { return Math.sqrt(x * x + y * y + z * z); }

    /** The zero vector has no direction and stays zero. */
    public Vector3 unit() {
        double m = magnitude();
        // Returns the shared ZERO instance, so a caller checks for a zero result with magnitude()
        // == 0, as CFrame does.
        return m == 0 ? ZERO : div(m);
    }

    public Vector3 lerp(Vector3 goal, double alpha) { return add(goal.sub(this).mul(alpha)); }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so a vector holding NaN is never equal to itself.
        return o instanceof Vector3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return format(x) + ", " + format(y) + ", " + format(z); }

    /** Whole numbers print without a fraction, as Lua prints them: 1.0 gives "1". */
    static String format(double d) {
        // The 1e15 bound keeps the long cast exact, and infinities and NaN go to Double.toString:
        // 2.0 gives "2", 2.5 gives "2.5" and 1e20 gives "1.0E20".
        return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }
}
