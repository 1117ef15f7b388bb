/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.AbstractTexture (no registry here serves it). */
package net.minecraft.client.renderer.texture;

/** A texture; nothing is uploaded to a GPU here. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override public void close() {}
}
