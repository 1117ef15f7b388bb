/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture (no registry here serves it). */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image, which it keeps. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
