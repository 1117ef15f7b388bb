/* Stand-in for Cobalt's org.squiddev.cobalt.lib.CoroutineLib (no registry here serves Cobalt): LuaJ's coroutine library. */
package org.squiddev.cobalt.lib;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;

public final class CoroutineLib {
    private CoroutineLib() {}

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.CoroutineLib());
    }
}
