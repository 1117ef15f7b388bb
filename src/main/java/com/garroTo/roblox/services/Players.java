/*
 * Tracks the local player and a deduplicated player list; adding and removing reparent the player
 * under this service and fire playerAdded or playerRemoving.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Players extends Instance {
    private Player localPlayer;
    private final List<Player> playerList = new ArrayList<>();
    public final RBXScriptSignal playerAdded = new RBXScriptSignal("PlayerAdded");
    public final RBXScriptSignal playerRemoving = new RBXScriptSignal("PlayerRemoving");

    public Players() { super("Players"); }
    public Player getLocalPlayer() { return localPlayer; }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
        // A null argument clears the local player but leaves the list unchanged.
        if (localPlayer != null && !playerList.contains(localPlayer)) addPlayer(localPlayer);
    }

    public void addPlayer(Player player) {
        // Duplicates are detected with List.contains, so a second add does nothing and fires no
        // signal.
        if (!playerList.contains(player)) {
            playerList.add(player);
            player.setParent(this);
            // Both signal arguments are null.
            playerAdded.fire(null, null);
        }
    }

    public void removePlayer(Player player) {
        if (playerList.remove(player)) {
            player.setParent(null);
            playerRemoving.fire(null, null);
        }
    }

    /**
     * Read-only view that reflects later adds and removes.
     */
    public List<Player> getPlayers() { return Collections.unmodifiableList(playerList); }

    public DataModel getDataModel() {
        return getParent() instanceof DataModel dm ? dm : null;
    }
}
