/*
 * Stand-in for Cobalt's org.squiddev.cobalt.lib.BaseLib (no registry here serves Cobalt): LuaJ's
 * base library, with Lua 5.1's unpack and loadstring beside it.
 */
package org.squiddev.cobalt.lib;

import org.luaj.vm2.Globals;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;

public final class BaseLib {
    private BaseLib() {}

    public static void add(LuaState state) throws LuaError {
        Globals g = state.toLuaJ();
        g.load(new org.luaj.vm2.lib.BaseLib());
        g.load(new org.luaj.vm2.lib.PackageLib());
        g.set("loadstring", g.get("load"));
        g.set("unpack", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                org.luaj.vm2.LuaTable t = args.checktable(1);
                int i = args.optint(2, 1);
                return t.unpack(i, args.isnoneornil(3) ? t.length() : args.checkint(3));
            }
        });
    }
}
