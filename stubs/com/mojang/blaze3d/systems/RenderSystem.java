/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.systems.RenderSystem (no registry here serves it). */
package com.mojang.blaze3d.systems;

/** GL state calls; nothing is drawn. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void setShader(java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {}
}
