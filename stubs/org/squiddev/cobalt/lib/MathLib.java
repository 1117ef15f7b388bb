/* Stand-in for Cobalt's org.squiddev.cobalt.lib.MathLib (no registry here serves Cobalt): LuaJ's math library. */
package org.squiddev.cobalt.lib;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;

public final class MathLib {
    private MathLib() {}

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.jse.JseMathLib());
    }
}
