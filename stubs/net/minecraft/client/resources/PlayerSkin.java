/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.PlayerSkin (no registry here serves it). */
package net.minecraft.client.resources;

public record PlayerSkin(net.minecraft.resources.ResourceLocation texture, Model model) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), Model.WIDE);

    public enum Model { SLIM, WIDE }
}
