/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.PostChain (no registry here serves it). */
package net.minecraft.client.renderer;

import java.io.BufferedReader;

/** A post-processing chain: its JSON is read and parsed as the game does; nothing is drawn here. */
public class PostChain implements AutoCloseable {
    public PostChain(net.minecraft.client.renderer.texture.TextureManager textures, net.minecraft.server.packs.resources.ResourceManager resources,
                     com.mojang.blaze3d.pipeline.RenderTarget target, net.minecraft.resources.ResourceLocation location) throws java.io.IOException {
        try (BufferedReader reader = resources.openAsReader(location)) {
            com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void resize(int width, int height) {}
    public void process(float partialTick) {}
    @Override public void close() {}
}
