/*
 * Stand-in for Cobalt's org.squiddev.cobalt.lib.StringLib (no registry here serves Cobalt): LuaJ's
 * string library, and the state's string metatable indexing it.
 */
package org.squiddev.cobalt.lib;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaTable;

public final class StringLib {
    private StringLib() {}

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.StringLib());
        LuaTable mt = new LuaTable();
        mt.rawset("__index", state.globals().rawget("string"));
        state.stringMetatable = mt;
    }
}
