/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockGetter (no registry here serves it). */
package net.minecraft.world.level;

public interface BlockGetter {
    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);

    /** No blocks here: a clip never hits one. */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext ctx) {
        return net.minecraft.world.phys.BlockHitResult.miss(ctx.getTo(), net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.containing(ctx.getTo()));
    }
}
