/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.BlockHitResult (no registry here serves it). */
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final Type type;
    private final net.minecraft.core.Direction direction;

    /**
     * Drops pos, which Minecraft's BlockHitResult keeps and returns from getBlockPos.
     */
    public BlockHitResult(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos pos, boolean miss) {
        super(location);
        this.type = miss ? Type.MISS : Type.BLOCK;
        this.direction = direction;
    }

    public static BlockHitResult miss(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos pos) {
        return new BlockHitResult(location, direction, pos, true);
    }

    @Override public Type getType() { return type; }
    public net.minecraft.core.Direction getDirection() { return direction; }
}
