/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager (no registry here serves it). */
package net.minecraft.server.packs.resources;

/** Resource packs are not loaded here. */
public class ResourceManager {
}
