/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack (no registry here serves it). */
package net.minecraft.commands;

/** Who runs a command: an entity (a player) or the server itself (null). */
public class CommandSourceStack {
    private final net.minecraft.world.entity.Entity entity;

    public CommandSourceStack(net.minecraft.world.entity.Entity entity) { this.entity = entity; }

    public net.minecraft.world.entity.Entity getEntity() { return entity; }

    public net.minecraft.server.level.ServerPlayer getPlayer() {
        return entity instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
    }
}
