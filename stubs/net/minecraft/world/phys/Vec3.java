/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec3 (no registry here serves it). */
package net.minecraft.world.phys;

/**
 * Holds only part of the game's Vec3 (arithmetic, dot, length, distance and normalize), with no
 * cross product or rotation methods.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 add(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
    public Vec3 scale(double s) { return new Vec3(x * s, y * s, z * s); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double distanceTo(Vec3 o) { return subtract(o).length(); }
    public double distanceToSqr(Vec3 o) { return subtract(o).lengthSqr(); }
    public double distanceToSqr(double ox, double oy, double oz) { return distanceToSqr(new Vec3(ox, oy, oz)); }

    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-4 ? ZERO : new Vec3(x / l, y / l, z / l);
    }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
