/*
 * Wraps one signal named Event. fire passes the Lua state and arguments straight to that signal,
 * and getEvent exposes it so callers can connect to it.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;

import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.Varargs;

public class BindableEvent extends Instance {
    private final RBXScriptSignal event = new RBXScriptSignal("Event");

    public BindableEvent() { super("BindableEvent"); }

    public RBXScriptSignal getEvent() { return event; }

    public void fire(LuaState state, Varargs args) {
        event.fire(state, args);
    }
}
