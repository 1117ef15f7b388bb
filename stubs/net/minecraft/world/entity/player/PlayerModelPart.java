/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.PlayerModelPart (no registry here serves it). */
package net.minecraft.world.entity.player;

/** The skin layers a player can show or hide. */
public enum PlayerModelPart {
    HAT, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG
}
