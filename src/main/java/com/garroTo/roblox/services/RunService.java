/*
 * Holds three named script signals, Stepped, RenderStepped and Heartbeat, and answers client,
 * server and studio queries with fixed values: true, true and false.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Instance;

public class RunService extends Instance {

    public final RBXScriptSignal stepped = new RBXScriptSignal("Stepped");
    public final RBXScriptSignal renderStepped = new RBXScriptSignal("RenderStepped");
    public final RBXScriptSignal heartbeat = new RBXScriptSignal("Heartbeat");

    private final boolean isClient;

    public RunService(boolean isClient) {
        super("RunService");
        this.isClient = isClient;
    }

    public boolean isClient() { return true; }
    public boolean isServer() { return true; }
    public boolean isStudio() { return false; }
}
