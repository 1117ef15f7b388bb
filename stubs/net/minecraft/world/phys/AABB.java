/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.AABB (no registry here serves it). */
package net.minecraft.world.phys;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(Vec3 v) {
        return v.x >= minX && v.x < maxX && v.y >= minY && v.y < maxY && v.z >= minZ && v.z < maxZ;
    }

    /** Where the segment from a to b first enters this box, if it does. */
    public java.util.Optional<Vec3> clip(Vec3 a, Vec3 b) {
        // Unlike Minecraft's AABB.clip, which gives empty when a starts inside the box, this
        // returns a itself there, because t0 stays 0.
        double t0 = 0, t1 = 1;
        double[] from = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (from[i] < lo[i] || from[i] > hi[i]) return java.util.Optional.empty();
            } else {
                double ta = (lo[i] - from[i]) / d[i], tb = (hi[i] - from[i]) / d[i];
                t0 = Math.max(t0, Math.min(ta, tb));
                t1 = Math.min(t1, Math.max(ta, tb));
                if (t0 > t1) return java.util.Optional.empty();
            }
        }
        return java.util.Optional.of(new Vec3(a.x + d[0] * t0, a.y + d[1] * t0, a.z + d[2] * t0));
    }
}
