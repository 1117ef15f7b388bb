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

    /** The results of a Java function that yielded, from the values its coroutine is resumed with. */
    protected Varargs resumeJava(LuaState state, Varargs values) throws LuaError, UnwindThrowable {
        return values;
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

        /**
         * In a coroutine the call runs on the thread that resumed it (see LuaThread); elsewhere it
         * runs here.
         */
        @Override
        public org.luaj.vm2.Varargs invoke(org.luaj.vm2.Varargs args) {
            Varargs wrapped = LuaJ.wrap(args);
            org.squiddev.cobalt.LuaThread self = org.squiddev.cobalt.LuaThread.worker();
            Object outcome;
            if (self == null) {
                try {
                    outcome = owner.invokeJava(LuaJ.activeState(), wrapped);
                } catch (LuaError e) {
                    outcome = e;
                } catch (UnwindThrowable e) {
                    outcome = new LuaError("attempt to yield across a call boundary");
                }
            } else {
                LuaState state = LuaJ.activeState();
                try {
                    outcome = self.call(() -> owner.invokeJava(state, wrapped), resumed -> () -> owner.resumeJava(state, resumed));
                } catch (InterruptedException e) {
                    outcome = new LuaError("coroutine interrupted");
                }
            }
            if (outcome instanceof LuaError e) throw new org.luaj.vm2.LuaError(e.getMessage());
            if (outcome instanceof org.luaj.vm2.LuaError e) throw e;
            if (outcome instanceof Throwable t) throw new org.luaj.vm2.LuaError(t);
            return LuaJ.unwrap(outcome == null ? org.squiddev.cobalt.Constants.NONE : (Varargs) outcome);
        }
    }

    /** A function that LuaJ made (a Lua closure or a library function). */
    public static final class Native extends LuaFunction {
        private final org.luaj.vm2.LuaValue function;

        public Native(org.luaj.vm2.LuaValue function) { this.function = function; }

        @Override public org.luaj.vm2.LuaValue toLuaJ() { return function; }
    }
}
