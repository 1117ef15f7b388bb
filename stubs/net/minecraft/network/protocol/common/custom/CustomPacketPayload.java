/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.common.custom.CustomPacketPayload (no registry here serves it). */
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(net.minecraft.resources.ResourceLocation id) {}
}
