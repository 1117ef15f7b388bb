/*
 * Stand-in for Cobalt's org.squiddev.cobalt.function.LuaFunction (no registry here serves
 * Cobalt). A function written in Java gets one LuaJ adapter that calls it; a LuaJ function keeps
 * its own value.
 */
package org.squiddev.cobalt.function;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaJ;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaValue;
import org.squiddev.cobalt.UnwindThrowable;
import org.squiddev.cobalt.Varargs;

public abstract class LuaFunction extends LuaValue {
    private Adapter adapter;

    /** Runs a function written in Java. */
    protected Varargs invokeJava(LuaState state, Varargs args) throws LuaError, UnwindThrowable {
        throw new LuaError("attempt to call a function that has no body");
    }

    @Override
    public org.luaj.vm2.LuaValue toLuaJ() {
        synchronized (this) {
            if (adapter == null) adapter = new Adapter(this);
            return adapter;
        }
    }

    /** The LuaJ side of a function written in Java. */
    public static final class Adapter extends org.luaj.vm2.lib.VarArgFunction {
        private final LuaFunction owner;

        Adapter(LuaFunction owner) { this.owner = owner; }

        public LuaFunction owner() { return owner; }

        @Override
        public org.luaj.vm2.Varargs invoke(org.luaj.vm2.Varargs args) {
            try {
                Varargs result = owner.invokeJava(LuaJ.activeState(), LuaJ.wrap(args));
                return LuaJ.unwrap(result == null ? org.squiddev.cobalt.Constants.NONE : result);
            } catch (LuaError e) {
                throw new org.luaj.vm2.LuaError(e.getMessage());
            } catch (UnwindThrowable e) {
                throw new org.luaj.vm2.LuaError("unexpected unwind");
            }
        }
    }

    /** A function that LuaJ made (a Lua closure or a library function). */
    public static final class Native extends LuaFunction {
        private final org.luaj.vm2.LuaValue function;

        public Native(org.luaj.vm2.LuaValue function) { this.function = function; }

        @Override public org.luaj.vm2.LuaValue toLuaJ() { return function; }
    }
}
