/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager (no registry here serves it). */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The registered textures by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unregistered location gives null here, while the game's manager loads and registers a
     * texture from resources for it.
     */
    public AbstractTexture getTexture(ResourceLocation location) { return textures.get(location); }

    public void release(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }
}
