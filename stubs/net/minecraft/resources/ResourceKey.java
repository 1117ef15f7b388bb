/* Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceKey (no registry here serves it). */
package net.minecraft.resources;

/** A registry key: here just the location it names. */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(ResourceLocation location) { return new ResourceKey<>(location); }
}
