/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ClipContext (no registry here serves it). */
package net.minecraft.world.level;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final net.minecraft.world.phys.Vec3 to;

    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
        // Only the end point is kept, and the other arguments are ignored.
        this.to = to;
    }

    public net.minecraft.world.phys.Vec3 getTo() { return to; }
}
