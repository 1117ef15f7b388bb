/* Stand-in for Cobalt's org.squiddev.cobalt.lib.TableLib (no registry here serves Cobalt): LuaJ's table library. */
package org.squiddev.cobalt.lib;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;

public final class TableLib {
    private TableLib() {}

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.TableLib());
    }
}
