package com.garroTo.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Generates a soft radial glow texture.
 */
public class NeonGlowTexture {
    public static final ResourceLocation NEON_GLOW_LOC = ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/effects/neon_glow.png");
    
    private static boolean registered = false;

    /**
     * Gets the ResourceLocation of the neon glow texture, registering it in the TextureManager
     * if it has not been registered yet.
     */
    public static ResourceLocation getTexture() {
        // This check is unlocked. registerTexture checks again under the lock, so concurrent
        // callers register only once.
        if (!registered) {
            registerTexture();
        }
        return NEON_GLOW_LOC;
    }

    /**
     * Dynamically registers the 128x128 soft radial gradient glow texture.
     */
    public static synchronized void registerTexture() {
        if (registered) return;

        try {
            Minecraft mc = Minecraft.getInstance();
            // Returning here leaves registered false, so the next getTexture call tries again. The
            // location is returned even though nothing is registered yet.
            if (mc == null || mc.getTextureManager() == null) return;

            int size = 128;
            NativeImage image = new NativeImage(size, size, false);

            // A center of 63.5 makes the gradient symmetric over pixels 0 to 127. A radius of 64
            // scales distance so the edge midpoints reach about 1.
            float center = (size - 1) / 2.0f;
            float radius = size / 2.0f;

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float dx = (x - center) / radius;
                    float dy = (y - center) / radius;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);

                    if (dist >= 1.0f) {
                        image.setPixelRGBA(x, y, 0); // Fully transparent
                    } else {
                        // Quadratic falloff for soft glowing edges
                        float falloff = (float) Math.pow(1.0f - dist, 2.0);
                        int alpha = (int) Math.clamp(falloff * 255.0f, 0.0f, 255.0f);
                        
                        // NativeImage setPixelRGBA takes ABGR format, where A=alpha, B=blue, G=green, R=red
                        // For pure white with specified alpha:
                        // R=255, G=255, B=255, A=alpha
                        // ABGR int format = (A << 24) | (B << 16) | (G << 8) | R
                        // Since R=G=B=255, this equals (alpha << 24) | 0x00FFFFFF
                        int abgrPixel = (alpha << 24) | 0x00FFFFFF;
                        
                        image.setPixelRGBA(x, y, abgrPixel);
                    }
                }
            }

            DynamicTexture dynamicTexture = new DynamicTexture(image);
            mc.getTextureManager().register(NEON_GLOW_LOC, dynamicTexture);
            // This is set only after a successful registration, so an exception leaves it false
            // and the next call retries.
            registered = true;
        } catch (Throwable ignored) {}
    }
}
