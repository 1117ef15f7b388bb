/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (no registry here serves it). */
package net.minecraft.client.renderer;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A core shader: its definition shaders/core/<path>.json is read and parsed as the game does; nothing is compiled here. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(ResourceManager resourceProvider, ResourceLocation location, com.mojang.blaze3d.vertex.VertexFormat format) throws IOException {
        this.name = location.toString();
        try (BufferedReader reader = resourceProvider.openAsReader(ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json"))) {
            com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public String getName() { return name; }
}
