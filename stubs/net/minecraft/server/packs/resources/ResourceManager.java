/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager (no registry here serves it). */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/** The mod's own pack: a location's file is assets/<namespace>/<path> among the class path's resources. */
public class ResourceManager {
    /** Opens the resource; FileNotFoundException when no pack holds it, as in the game. */
    public BufferedReader openAsReader(ResourceLocation location) throws IOException {
        InputStream in = ResourceManager.class.getResourceAsStream("/assets/" + location.getNamespace() + "/" + location.getPath());
        if (in == null) throw new FileNotFoundException(location.toString());
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
