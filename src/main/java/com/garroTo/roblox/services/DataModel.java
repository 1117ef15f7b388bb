/*
 * Builds the root of the instance tree, named Game, and a registry of its services keyed by
 * lowercase name. The constructor creates the typed services, parents each to the root, and
 * registers them along with further plain Instance services. getService then looks names up
 * case-insensitively, and it creates and registers a plain Instance for any name it lacks.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataModel extends Instance {
    private final Workspace workspace;
    private final Players players;
    private final RunService runService;
    private final Debris debris;
    private final ReplicatedStorage replicatedStorage;
    /**
     * Keys are always lowercased with Locale.ROOT, so lookups ignore case regardless of the
     * default locale.
     */
    private final Map<String, Instance> services = new HashMap<>();

    public DataModel(boolean isClient) {
        super("DataModel");
        this.name = "Game";
        this.workspace = new Workspace();
        this.workspace.setParent(this);
        this.players = new Players();
        this.players.setParent(this);
        this.runService = new RunService(isClient);
        this.runService.setParent(this);
        this.debris = new Debris();
        this.debris.setParent(this);
        // Debris must exist first: the Collector module inside ReplicatedStorage forwards addItem
        // to this same instance.
        this.replicatedStorage = new ReplicatedStorage(debris);
        this.replicatedStorage.setParent(this);

        registerService("workspace", workspace);
        registerService("players", players);
        registerService("runservice", runService);
        registerService("debris", debris);
        registerService("replicatedstorage", replicatedStorage);
        registerService("serverstorage", new Instance("ServerStorage"));
        registerService("soundservice", new Instance("SoundService"));
        registerService("lighting", new Instance("Lighting"));
        registerService("userinputservice", new Instance("UserInputService"));
        registerService("tweenservice", new Instance("TweenService"));
        registerService("marketplaceservice", new MarketplaceService());
        registerService("startergui", new Instance("StarterGui"));
        registerService("starterpack", new Instance("StarterPack"));
        registerService("starterplayer", new Instance("StarterPlayer"));
        registerService("teleportservice", new Instance("TeleportService"));
        registerService("httpservice", new Instance("HttpService"));
    }

    /**
     * Replaces any earlier entry for the same key; an Instance already parented elsewhere keeps
     * its parent.
     */
    public void registerService(String name, Instance inst) {
        services.put(name.toLowerCase(Locale.ROOT), inst);
        if (inst.getParent() == null) inst.setParent(this);
    }

    /**
     * A null name returns null; any other name yields a non-null service.
     */
    public Instance getService(String name) {
        if (name == null) return null;
        String lower = name.toLowerCase(Locale.ROOT);
        Instance s = services.get(lower);
        if (s != null) return s;
        // Unknown names are created on demand: getService("Foo") makes Instance("Foo") under the
        // root, and a later getService("FOO") returns that same object.
        Instance created = new Instance(name);
        registerService(lower, created);
        return created;
    }

    public Workspace getWorkspace() { return workspace; }
    public Players getPlayers() { return players; }
    public RunService getRunService() { return runService; }
    public Debris getDebris() { return debris; }
    public ReplicatedStorage getReplicatedStorage() { return replicatedStorage; }
}
