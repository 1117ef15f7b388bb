package com.garroTo.roblox.events;

import com.garroTo.roblox.instance.Instance;

import org.squiddev.cobalt.Constants;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaValue;
import org.squiddev.cobalt.ValueFactory;
import org.squiddev.cobalt.Varargs;

/**
 * Port of Roblox's RBXScriptSignal.
 * Holds a list of listeners and fires them all when invoked.
 *
 * Listeners are either Cobalt LuaFunction objects or Java Consumers.
 * Calling a LuaFunction requires a LuaState (the given state or the client VM's state).
 *
 * Thread safety: listeners are stored in a CopyOnWriteArrayList so that
 * add/remove from any thread is safe while fire() iterates a snapshot.
 */
public final class RBXScriptSignal {

    private final String name;
    /**
     * Duplicates are allowed; a listener connected twice is called twice per fire.
     */
    private final java.util.List<Object> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Waiters are one-shot: every fire clears the list and resumes at most 251 of them.
     */
    private final java.util.List<org.squiddev.cobalt.LuaThread> waiters = new java.util.concurrent.CopyOnWriteArrayList<>();

    public RBXScriptSignal(String name) {
        this.name = name;
    }

    public RBXScriptSignal() {
        this("Signal");
    }

    /**
     * Connects a listener (LuaFunction or Consumer) to this signal.
     * Returns an RBXScriptConnection which can later be disconnected.
     */
    public RBXScriptConnection connect(Object listener) {
        // No type check is made. Only LuaFunction and Consumer entries are ever called; other
        // objects stay in the list and are skipped on fire.
        listeners.add(listener);
        return new RBXScriptConnection(this, listener);
    }

    /**
     * Removes the listener. Called by RBXScriptConnection.disconnect().
     */
    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** Adds a Luau thread waiting for this signal to fire (for signal:Wait()). */
    public void addWaiter(org.squiddev.cobalt.LuaThread thread) {
        waiters.add(thread);
    }

    /**
     * Returns true if there are any active listeners or waiters connected to this signal.
     */
    public boolean hasListeners() {
        return !listeners.isEmpty() || !waiters.isEmpty();
    }

    /** Utility to invoke signal with a wrapped Instance automatically using the default Client VM. */
    public void fireInstance(Instance inst) {
        // Without a client VM state the instance argument is dropped, and listeners fire with no
        // arguments.
        var clientVM = com.garroTo.client.gui.ScriptBuilderScreen.getClientVM();
        var state = clientVM != null ? clientVM.getState() : null;
        if (state != null) {
            fire(state, com.garroTo.runtime.CobaltBridge.wrapInstance(state, inst));
        } else {
            fire(null, Constants.NONE);
        }
    }

    /**
     * Fires the signal, calling all listeners with no arguments.
     * @param state The Cobalt state to run listeners on; if null, the client VM's state is used.
     */
    public void fire(LuaState state) {
        fire(state, Constants.NONE);
    }

    /**
     * Fires the signal with one LuaValue argument.
     */
    public void fire(LuaState state, LuaValue arg) {
        fire(state, ValueFactory.varargsOf(arg));
    }

    /**
     * Fires the signal with multiple LuaValue arguments.
     */
    public void fire(LuaState state, org.squiddev.cobalt.Varargs args) {
        if (args == null) args = Constants.NONE;

        // 1. Resume all suspended coroutines waiting on this event
        if (!waiters.isEmpty()) {
            // Snapshot, then clear. A thread that calls Wait again while being resumed
            // re-registers for the next fire instead of looping in this one.
            java.util.List<org.squiddev.cobalt.LuaThread> threadsToResume = new java.util.ArrayList<>(waiters);
            waiters.clear();

            // Threads beyond the first 251 are kept waiting for a later fire
            int safetyCount = 0;
            for (org.squiddev.cobalt.LuaThread thread : threadsToResume) {
                if (safetyCount++ > 250) {
                    // Re-queued threads go after any waiters added during this fire and receive
                    // that later fire's arguments.
                    waiters.add(thread);
                    continue;
                }
                try {
                    // Dead threads are dropped, not re-queued.
                    if (!thread.isAlive()) continue;
                    org.squiddev.cobalt.LuaThread.run(thread, args);
                } catch (org.squiddev.cobalt.LuaError le) {
                    // Errors about dead threads are ignored silently. Any other error is logged,
                    // and the loop continues so the remaining waiters still resume.
                    if (le.getMessage() != null && (le.getMessage().contains("dead thread") || le.getMessage().contains("dead coroutine"))) continue;
                    String err = "[LUA ERROR in '" + name + "'] " + le.getMessage();
                    System.err.println(err);
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                } catch (Throwable t) {
                    if (t.getMessage() != null && (t.getMessage().contains("dead thread") || t.getMessage().contains("dead coroutine"))) continue;
                    String err = "[Signal '" + name + "' Error] " + t.getMessage();
                    System.err.println(err);
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                }
            }
        }

        // 2. Fire all active persistent listeners
        for (Object listener : listeners) {
            if (listener instanceof org.squiddev.cobalt.function.LuaFunction func) {
                try {
                    // Falls back to the client VM per listener. With no state at all, Lua
                    // listeners are skipped without logging.
                    org.squiddev.cobalt.LuaState targetState = state;
                    if (targetState == null) {
                        var clientVM = com.garroTo.client.gui.ScriptBuilderScreen.getClientVM();
                        if (clientVM != null) targetState = clientVM.getState();
                    }
                    if (targetState != null) {
                        // Each call gets its own new coroutine, so listeners share no thread
                        // state.
                        org.squiddev.cobalt.LuaThread thread = new org.squiddev.cobalt.LuaThread(targetState, func);
                        org.squiddev.cobalt.LuaThread.run(thread, args);
                    }
                } catch (org.squiddev.cobalt.LuaError le) {
                    if (le.getMessage() != null && (le.getMessage().contains("dead thread") || le.getMessage().contains("dead coroutine"))) continue;
                    String err = "[Signal '" + name + "' Listener Error] " + le.getMessage();
                    System.err.println(err);
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                } catch (Throwable e) {
                    if (e.getMessage() != null && (e.getMessage().contains("dead thread") || e.getMessage().contains("dead coroutine"))) continue;
                    String err = "[Signal '" + name + "' Listener Error] " + e.getMessage();
                    System.err.println(err);
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                }
            } else if (listener instanceof java.util.function.Consumer consumer) {
                // Native Java listeners receive the raw Varargs
                try {
                    // Exceptions from Java listeners are logged as Lua listener errors are. An
                    // Error thrown here still propagates out of fire and stops the remaining
                    // listeners.
                    consumer.accept(args);
                } catch (Exception e) {
                    String err = "[Signal '" + name + "' Listener Error] " + e.getMessage();
                    System.err.println(err);
                    com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole(err);
                }
            }
        }
    }

    public String getName() { return name; }
}
