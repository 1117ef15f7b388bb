/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.PlayerInfo (no registry here serves it). */
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    private final com.mojang.authlib.GameProfile profile;

    public PlayerInfo(com.mojang.authlib.GameProfile profile) { this.profile = profile; }

    public com.mojang.authlib.GameProfile getProfile() { return profile; }
}
