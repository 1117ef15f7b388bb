/* Stand-in for Minecraft 1.21.1's net.minecraft.core.BlockPos (no registry here serves it). */
package net.minecraft.core;

public class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(net.minecraft.world.phys.Vec3 v) { return containing(v.x, v.y, v.z); }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** Every position in the box between a and b, both included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        // Each position here is a fresh BlockPos in a filled list, while the game yields one
        // mutable position that is reused at each step.
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (int i = Math.min(a.x, b.x); i <= Math.max(a.x, b.x); i++)
            for (int j = Math.min(a.y, b.y); j <= Math.max(a.y, b.y); j++)
                for (int k = Math.min(a.z, b.z); k <= Math.max(a.z, b.z); k++) out.add(new BlockPos(i, j, k));
        return out;
    }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
}
