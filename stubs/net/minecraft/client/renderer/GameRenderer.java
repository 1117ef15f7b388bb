/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (no registry here serves it). */
package net.minecraft.client.renderer;

public class GameRenderer {
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera getMainCamera() { return mainCamera; }

    /** No shaders are compiled here. */
    public static ShaderInstance getPositionColorShader() { return null; }
}
