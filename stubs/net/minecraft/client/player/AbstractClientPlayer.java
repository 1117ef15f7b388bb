/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.AbstractClientPlayer (no registry here serves it). */
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) { super(level, profile); }

    public net.minecraft.client.resources.PlayerSkin getSkin() { return net.minecraft.client.resources.PlayerSkin.DEFAULT; }
}
