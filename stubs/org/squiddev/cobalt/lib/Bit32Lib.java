/* Stand-in for Cobalt's org.squiddev.cobalt.lib.Bit32Lib (no registry here serves Cobalt): LuaJ's bit32 library. */
package org.squiddev.cobalt.lib;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;

public final class Bit32Lib {
    private Bit32Lib() {}

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.Bit32Lib());
    }
}
