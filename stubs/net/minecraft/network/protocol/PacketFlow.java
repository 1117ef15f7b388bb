/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.PacketFlow (no registry here serves it). */
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() { return this == SERVERBOUND; }
}
