/*
 * Represents one player: the constructor creates PlayerGui, Backpack and PlayerScripts containers
 * parented to the player. The class also holds a Mouse, a character model, a user id, and chat and
 * character signals.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Model;

public class Player extends Instance {
    private Model character;
    /**
     * Each player gets its own Mouse, which is not parented into the tree.
     */
    private final Mouse mouse = new Mouse();
    private final Instance playerGui = new Instance("PlayerGui");
    private final Instance backpack = new Instance("Backpack");
    private final Instance playerScripts = new Instance("PlayerScripts");
    /**
     * Defaults to 1 until setUserId is called.
     */
    private long userId = 1L;
    public final RBXScriptSignal chatted = new RBXScriptSignal("Chatted");
    public final RBXScriptSignal characterAdded = new RBXScriptSignal("CharacterAdded");
    public final RBXScriptSignal characterRemoving = new RBXScriptSignal("CharacterRemoving");

    public Player(String name) {
        super("Player");
        // A null name falls back to "Player1".
        this.name = name != null ? name : "Player1";
        playerGui.setName("PlayerGui");
        playerGui.setParent(this);
        backpack.setName("Backpack");
        backpack.setParent(this);
        playerScripts.setName("PlayerScripts");
        playerScripts.setParent(this);
    }

    public Instance getBackpack() { return backpack; }
    public Instance getPlayerScripts() { return playerScripts; }
    public Instance getPlayerGui() { return playerGui; }
    public Model getCharacter() { return character; }
    /**
     * Only stores the reference; neither characterAdded nor characterRemoving fires here.
     */
    public void setCharacter(Model character) { this.character = character; }
    public Mouse getMouse() { return mouse; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
}
