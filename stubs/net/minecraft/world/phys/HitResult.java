/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult (no registry here serves it). */
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();
}
