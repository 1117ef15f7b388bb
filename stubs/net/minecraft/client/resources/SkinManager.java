/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.SkinManager (no registry here serves it). */
package net.minecraft.client.resources;

public class SkinManager {
    public PlayerSkin getInsecureSkin(com.mojang.authlib.GameProfile profile) { return PlayerSkin.DEFAULT; }
}
