/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType (no registry here serves it). */
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String name) {
    public net.minecraft.network.chat.Component getDescription() { return net.minecraft.network.chat.Component.literal(name); }
}
