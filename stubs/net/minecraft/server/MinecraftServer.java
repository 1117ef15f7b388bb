/* Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer (no registry here serves it). */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The server: its one level and its player list. */
public class MinecraftServer {
    private ServerLevel level;
    private final PlayerList playerList = new PlayerList();

    public void setLevel(ServerLevel level) { this.level = level; }

    /** Runs task on the main thread's next frame; one process plays client and server. */
    public void execute(Runnable task) { net.minecraft.client.Minecraft.getInstance().execute(task); }

    public ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key) { return level; }
    public ServerLevel overworld() { return level; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(level); }
    public PlayerList getPlayerList() { return playerList; }

    public static class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();

        public List<ServerPlayer> getPlayers() { return players; }

        public ServerPlayer getPlayer(java.util.UUID id) {
            for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
            return null;
        }
    }
}
