/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.OverlayTexture (no registry here serves it). */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = 10 << 16;
}
