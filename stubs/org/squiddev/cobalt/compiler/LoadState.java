/* Stand-in for Cobalt's org.squiddev.cobalt.compiler.LoadState (no registry here serves Cobalt): LuaJ compiles. */
package org.squiddev.cobalt.compiler;

import java.io.InputStream;

import org.squiddev.cobalt.LuaJ;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaTable;
import org.squiddev.cobalt.function.LuaFunction;

public final class LoadState {
    private LoadState() {}

    /** Compiles a text chunk whose globals are env; "@name" and "=name" show as name in messages. */
    public static LuaFunction load(LuaState state, InputStream stream, String chunkName, LuaTable env) throws CompileException {
        String shown = chunkName.startsWith("@") || chunkName.startsWith("=") ? chunkName.substring(1) : chunkName;
        try {
            return (LuaFunction) LuaJ.wrap(state.toLuaJ().load(stream, shown, "t", env.toLuaJ()));
        } catch (org.luaj.vm2.LuaError e) {
            throw new CompileException(e.getMessage());
        }
    }
}
