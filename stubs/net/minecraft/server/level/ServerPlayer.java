/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (no registry here serves it). */
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerPlayer(ServerLevel level, com.mojang.authlib.GameProfile profile) { super(level, profile); }
}
