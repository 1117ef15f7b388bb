/* Stand-in for Cobalt's org.squiddev.cobalt.OperationHelper (no registry here serves Cobalt). */
package org.squiddev.cobalt;

public final class OperationHelper {
    private OperationHelper() {}

    /** t[key], honouring __index. */
    public static LuaValue getTable(LuaState state, LuaValue t, LuaValue key) throws LuaError {
        return LuaJ.call(() -> LuaJ.wrap(t.toLuaJ().get(key.toLuaJ())));
    }

    /** Calls function with one argument and returns its first result. */
    public static LuaValue call(LuaState state, LuaValue function, LuaValue arg) throws LuaError {
        return LuaJ.call(() -> LuaJ.wrap(function.toLuaJ().call(arg.toLuaJ())));
    }

    /** t[key] = value, honouring __newindex. */
    public static void setTable(LuaState state, LuaValue t, LuaValue key, LuaValue value) throws LuaError {
        LuaJ.call(() -> { t.toLuaJ().set(key.toLuaJ(), value.toLuaJ()); return null; });
    }
}
