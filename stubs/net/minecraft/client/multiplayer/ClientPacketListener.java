/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener (no registry here serves it). */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The connection to the integrated server: its online players. */
public class ClientPacketListener {
    private final List<PlayerInfo> players = new ArrayList<>();

    public ClientPacketListener(com.mojang.authlib.GameProfile local) { players.add(new PlayerInfo(local)); }

    public Collection<PlayerInfo> getOnlinePlayers() { return players; }
}
