/* Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation (no registry here serves it). */
package net.minecraft.resources;

/** A namespaced id, "namespace:path". */
public final class ResourceLocation {
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }

    /** "ns:path", or "minecraft:path" without a colon. */
    public static ResourceLocation parse(String id) {
        int i = id.indexOf(':');
        // There is no character check here, unlike the game, which throws on invalid ids, and ":x"
        // gives an empty namespace, not minecraft.
        return i < 0 ? withDefaultNamespace(id) : new ResourceLocation(id.substring(0, i), id.substring(i + 1));
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
