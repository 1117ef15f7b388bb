/*
 * Stand-in for Cobalt's org.squiddev.cobalt.LuaState (no registry here serves Cobalt): one LuaJ
 * Globals. Its string and nil metatables hold while one of its threads runs.
 */
package org.squiddev.cobalt;

import org.luaj.vm2.Globals;

public final class LuaState {
    /** The metatable of every string while this state runs. */
    public LuaTable stringMetatable;
    /** The metatable of nil while this state runs. */
    public LuaTable nilMetatable;

    final Globals globals = new Globals();
    private final LuaTable globalsTable = new LuaTable(globals);
    private final LuaThread mainThread = new LuaThread(this);

    /** The state whose thread runs now (the last one made while none runs). */
    private static volatile LuaState active;

    public LuaState() {
        org.luaj.vm2.LoadState.install(globals);
        org.luaj.vm2.compiler.LuaC.install(globals);
        LuaJ.register(globals, globalsTable);
        if (active == null) active = this;
    }

    public LuaTable globals() { return globalsTable; }

    public Globals toLuaJ() { return globals; }

    /** The coroutine running now, or this state's main thread outside any. */
    public LuaThread getCurrentThread() {
        LuaThread current = LuaThread.current();
        return current != null ? current : mainThread;
    }

    static LuaState active() { return active; }

    /** Makes state the running one, with its string and nil metatables; returns the one before. */
    static LuaState activate(LuaState state) {
        LuaState previous = active;
        if (state != null) {
            active = state;
            org.luaj.vm2.LuaString.s_metatable = state.stringMetatable == null ? null : state.stringMetatable.toLuaJ();
            org.luaj.vm2.LuaNil.s_metatable = state.nilMetatable == null ? null : state.nilMetatable.toLuaJ();
        }
        return previous;
    }
}
