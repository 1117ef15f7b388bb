/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (no registry here serves it). */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class ServerLevel extends net.minecraft.world.level.Level {
    private final net.minecraft.server.MinecraftServer server;

    public ServerLevel(net.minecraft.server.MinecraftServer server, List<Entity> entities) {
        super(entities);
        this.server = server;
    }

    @Override public boolean isClientSide() { return false; }
    /**
     * The sides share one entity store here, so the server hides client-side player copies, which
     * a real server level never holds.
     */
    @Override protected boolean sees(Entity e) { return !(e instanceof net.minecraft.client.player.AbstractClientPlayer); }
    @Override public net.minecraft.server.MinecraftServer getServer() { return server; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
}
