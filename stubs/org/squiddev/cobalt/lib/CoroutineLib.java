/*
 * Stand-in for Cobalt's org.squiddev.cobalt.lib.CoroutineLib (no registry here serves Cobalt): the
 * coroutine library on the stand-in's LuaThread, so that coroutines made by scripts and by the
 * mod are one kind and a Java function's yield suspends whichever is running.
 */
package org.squiddev.cobalt.lib;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaJ;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaThread;
import org.squiddev.cobalt.function.LuaFunction;

public final class CoroutineLib {
    private CoroutineLib() {}

    private interface Body { Varargs call(Varargs args) throws LuaError; }

    private static VarArgFunction function(Body body) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                try {
                    return body.call(args);
                } catch (LuaError e) {
                    throw new org.luaj.vm2.LuaError(e.getMessage());
                }
            }
        };
    }

    private static LuaThread thread(LuaValue v) {
        if (LuaJ.wrap(v) instanceof LuaThread t) return t;
        throw new org.luaj.vm2.LuaError("bad argument #1 (coroutine expected, got " + v.typename() + ")");
    }

    /** Resumes co from wherever this runs; true and its values, or false and the message. */
    private static Varargs resume(LuaThread co, Varargs args) {
        try {
            LuaThread self = LuaThread.worker();
            org.squiddev.cobalt.Varargs in = LuaJ.wrap(args);
            org.squiddev.cobalt.Varargs out = self != null ? co.resumeFromWorker(self, in) : LuaThread.run(co, in);
            return LuaValue.varargsOf(LuaValue.TRUE, LuaJ.unwrap(out));
        } catch (LuaError e) {
            // Gives false and a string made from the error's message, unlike Lua, which gives
            // false and the raised value itself, so a table raised in the coroutine arrives here
            // as text.
            return LuaValue.varargsOf(LuaValue.FALSE, LuaValue.valueOf(e.getMessage()));
        }
    }

    public static void add(LuaState state) throws LuaError {
        org.luaj.vm2.LuaTable lib = new org.luaj.vm2.LuaTable();
        lib.set("create", function(args -> new LuaThread(state, (LuaFunction) LuaJ.wrap(args.checkfunction(1))).toLuaJ()));
        lib.set("resume", function(args -> resume(thread(args.arg1()), args.subargs(2))));
        lib.set("yield", function(args -> {
            if (LuaThread.worker() == null) throw new LuaError("attempt to yield from outside a coroutine");
            try {
                return LuaJ.unwrap(LuaThread.yield(state, LuaJ.wrap(args)));
            } catch (org.squiddev.cobalt.UnwindThrowable e) {
                throw new LuaError("attempt to yield across a call boundary");
            }
        }));
        // Only the thread is returned, even on the main thread, where Lua 5.1 gives nil and Lua
        // 5.2 on adds a boolean.
        lib.set("running", function(args -> state.getCurrentThread().toLuaJ()));
        lib.set("isyieldable", function(args -> LuaValue.valueOf(LuaThread.worker() != null)));
        lib.set("status", function(args -> LuaValue.valueOf(thread(args.arg1()).statusName())));
        lib.set("wrap", function(args -> {
            LuaThread co = new LuaThread(state, (LuaFunction) LuaJ.wrap(args.checkfunction(1)));
            return function(callArgs -> {
                Varargs r = resume(co, callArgs);
                if (!r.arg1().toboolean()) throw new LuaError(r.arg(2).tojstring());
                return r.subargs(2);
            });
        }));
        state.toLuaJ().set("coroutine", lib);
    }
}
