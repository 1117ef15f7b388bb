/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.RemotePlayer (no registry here serves it). */
package net.minecraft.client.player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) { super(level, profile); }
}
