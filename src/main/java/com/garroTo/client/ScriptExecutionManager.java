/*
 * Keeps one script session per player UUID in a concurrent map; each session owns a data model, a
 * character rig and a Lua VM. runScriptForPlayer either runs new code in an already complete
 * session or builds a fresh session and then executes the code. A fresh session for the local
 * player is also bound to the builder screen, the world renderer and the local rig slot.
 * resetPlayer and resetAll clear workspaces, drop sessions and clear rig entries. getAllDataModels
 * merges every session's model with the screen's model.
 */
package com.garroTo.client;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.runtime.LuaVM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptExecutionManager {

    /**
     * Identity, data model and rig are fixed at creation; only vm can change, and cleanup sets it
     * to null.
     */
    public static class PlayerSession {
        public final UUID playerId;
        public final String playerName;
        public final DataModel dataModel;
        public final R6Rig rig;
        public LuaVM vm;

        public PlayerSession(UUID playerId, String playerName, DataModel dataModel, R6Rig rig, LuaVM vm) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.dataModel = dataModel;
            this.rig = rig;
            this.vm = vm;
        }

        /**
         * Clears the workspace and drops the VM reference but leaves the map entry in place;
         * callers remove the session themselves.
         */
        public void cleanup() {
            if (this.dataModel != null && this.dataModel.getWorkspace() != null) {
                this.dataModel.getWorkspace().clearAllChildren();
            }
            this.vm = null;
        }
    }

    /**
     * A ConcurrentHashMap rejects null keys, so passing a null UUID to getSession or resetPlayer
     * throws NullPointerException.
     */
    private static final Map<UUID, PlayerSession> SESSIONS = new ConcurrentHashMap<>();

    public static Collection<PlayerSession> getSessions() {
        // Returns the map's live values view, so later puts and removes show through, and
        // iteration never throws ConcurrentModificationException.
        return SESSIONS.values();
    }

    public static PlayerSession getSession(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    public static List<com.garroTo.roblox.services.DataModel> getAllDataModels() {
        List<com.garroTo.roblox.services.DataModel> list = new ArrayList<>();
        for (PlayerSession s : SESSIONS.values()) {
            if (s.dataModel != null) {
                list.add(s.dataModel);
            }
        }
        com.garroTo.roblox.services.DataModel localDm = com.garroTo.client.gui.ScriptBuilderScreen.getClientDataModel();
        // The local session's model is the same object set on the screen, so contains (by equals)
        // keeps it from being listed twice; a screen model with no session is appended last.
        if (localDm != null && !list.contains(localDm)) {
            list.add(localDm);
        }
        return list;
    }

    public static void runScriptForPlayer(java.util.UUID playerId, String playerName, String scriptCode) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // False when no world is loaded, so a script then runs as a non-local session.
            boolean isLocal = (mc.player != null && mc.player.getUUID().equals(playerId));

            // Reuse an existing session for this player if it is fully set up
            PlayerSession existing = SESSIONS.get(playerId);
            // Reuse needs the data model, VM, rig and rig character all present. A session whose
            // vm was cleared falls through and is rebuilt, and the put below replaces its map
            // entry.
            if (existing != null && existing.dataModel != null && existing.vm != null && existing.rig != null && existing.rig.character != null) {
                // Run concurrently in the existing VM without resetting the world
                com.garroTo.roblox.instance.Instance subScript = new com.garroTo.roblox.instance.Instance("LocalScript");
                subScript.setName("Script_" + System.currentTimeMillis());
                subScript.setParent(existing.rig.character);

                try {
                    // The millisecond suffix gives each concurrent chunk its own name.
                    existing.vm.executeScript(scriptCode, "Chunk_" + playerName + "_" + System.currentTimeMillis());
                    if (isLocal) {
                        com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole("[SUCCESS] Concurrent script started for " + playerName);
                    }
                } catch (Throwable t) {
                    String err = "[LUA ERROR] " + (t.getMessage() != null ? t.getMessage() : t.toString());
                    System.err.println(err);
                    t.printStackTrace();
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                }
                return;
            }

            // 1. Create fresh game state session
            com.garroTo.roblox.services.DataModel dm = new com.garroTo.roblox.services.DataModel(true);
            com.garroTo.roblox.services.Player player = new com.garroTo.roblox.services.Player(playerName);
            R6Rig rig = new R6Rig(playerName);

            player.setCharacter(rig.character);
            
            // The character goes into this model's workspace, and the player is made the model's
            // local player, which is what dispatchChat looks up to deliver chat.
            rig.character.setParent(dm.getWorkspace());
            dm.getPlayers().setLocalPlayer(player);

            // 2. Isolate script instance container
            com.garroTo.roblox.instance.Instance scriptInst = new com.garroTo.roblox.instance.Instance("LocalScript");
            scriptInst.setName("Script_" + playerName);
            scriptInst.setParent(rig.character);

            // 3. Create VM context bound to this session
            com.garroTo.runtime.LuaVM vm = new com.garroTo.runtime.LuaVM(dm, scriptInst);

            // Only the local player's session is bound to the screen, renderer and console output;
            // other players' VM output gets no listener here.
            if (isLocal) {
                // Bind globals to ScriptBuilderScreen and active VM for local player
                com.garroTo.client.animation.RigSyncManager.setLocalRig(rig);
                com.garroTo.client.renderer.PartWorldRenderer.setActiveDataModel(dm);
                com.garroTo.client.gui.ScriptBuilderScreen.setClientDataModel(dm);
                com.garroTo.client.gui.ScriptBuilderScreen.setClientVM(vm);
                
                vm.addOutputListener(com.garroTo.client.gui.ScriptBuilderScreen::logStaticConsole);
            }

            // Map sessions & sync locations
            com.garroTo.client.animation.RigSyncManager.setRig(playerId, rig);
            PlayerSession session = new PlayerSession(playerId, playerName, dm, rig, vm);
            // The session is stored before syncing and executing. If the script then throws, the
            // complete session stays registered, and the next call for this UUID reuses it instead
            // of rebuilding.
            SESSIONS.put(playerId, session);

            try {
                // Sync characters in game world
                com.garroTo.client.ClientEvents.syncMinecraftPlayers(dm, mc);

                // Execute!
                vm.executeScript(scriptCode, "Chunk_" + playerName);
                if (isLocal) {
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole("[SUCCESS] Script running for " + playerName);
                }
            } catch (Throwable t) {
                String err = "[LUA ERROR] " + (t.getMessage() != null ? t.getMessage() : t.toString());
                System.err.println(err);
                t.printStackTrace();
                com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
            }

        } catch (Throwable t) {
            String err = "[ERROR] Failed to run script for " + playerName + ": " + (t.getMessage() != null ? t.getMessage() : t.toString());
            System.err.println(err);
            t.printStackTrace();
            com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
        }
    }

    /**
     * Works even when no session exists: the rig entry is still cleared. For the local player it
     * also empties the local rig slot and resets the screen's client state.
     */
    public static void resetPlayer(java.util.UUID playerId) {
        PlayerSession session = SESSIONS.remove(playerId);
        if (session != null) {
            session.cleanup();
        }
        com.garroTo.client.animation.RigSyncManager.setRig(playerId, null);
        
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(playerId)) {
            com.garroTo.client.animation.RigSyncManager.setLocalRig(null);
            com.garroTo.client.gui.ScriptBuilderScreen.resetClient();
        }
    }

    /**
     * Cleans every session, then empties the map and all rig entries; unlike resetPlayer, it does
     * not call ScriptBuilderScreen.resetClient.
     */
    public static void resetAll() {
        for (PlayerSession session : SESSIONS.values()) {
            session.cleanup();
        }
        SESSIONS.clear();
        com.garroTo.client.animation.RigSyncManager.resetAll();
    }
}
