/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState (no registry here serves it). */
package net.minecraft.world.level.block.state;

public class BlockState {
    public static final BlockState AIR = new BlockState(true);

    private final boolean air;

    public BlockState(boolean air) { this.air = air; }

    public boolean isAir() { return air; }
    public boolean liquid() { return false; }
}
