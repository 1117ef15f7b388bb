/* Stand-in for Minecraft 1.21.1's net.minecraft.client.server.IntegratedServer (no registry here serves it). */
package net.minecraft.client.server;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
}
