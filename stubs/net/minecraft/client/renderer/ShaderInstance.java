/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (no registry here serves it). */
package net.minecraft.client.renderer;

/** A shader program; nothing is compiled here. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(Object resourceProvider, net.minecraft.resources.ResourceLocation location, com.mojang.blaze3d.vertex.VertexFormat format) {
        this.name = location.toString();
    }

    public String getName() { return name; }
}
