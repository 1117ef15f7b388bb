/* Stand-in for Cobalt's org.squiddev.cobalt.function.LibFunction (no registry here serves Cobalt). */
package org.squiddev.cobalt.function;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaValue;
import org.squiddev.cobalt.Varargs;

public abstract class LibFunction extends LuaFunction {
    @FunctionalInterface public interface ZeroArg { LuaValue call(LuaState state) throws LuaError; }
    @FunctionalInterface public interface OneArg { LuaValue call(LuaState state, LuaValue arg) throws LuaError; }
    @FunctionalInterface public interface TwoArg { LuaValue call(LuaState state, LuaValue arg1, LuaValue arg2) throws LuaError; }
    @FunctionalInterface public interface ThreeArg { LuaValue call(LuaState state, LuaValue arg1, LuaValue arg2, LuaValue arg3) throws LuaError; }
    @FunctionalInterface public interface ManyArgs { Varargs invoke(LuaState state, Varargs args) throws LuaError; }

    public static LibFunction create(ZeroArg fn) { return of((s, a) -> fn.call(s)); }
    public static LibFunction create(OneArg fn) { return of((s, a) -> fn.call(s, a.arg(1))); }
    public static LibFunction create(TwoArg fn) { return of((s, a) -> fn.call(s, a.arg(1), a.arg(2))); }
    public static LibFunction create(ThreeArg fn) { return of((s, a) -> fn.call(s, a.arg(1), a.arg(2), a.arg(3))); }
    public static LibFunction createV(ManyArgs fn) { return of(fn); }

    private static LibFunction of(ManyArgs fn) {
        return new LibFunction() {
            @Override
            protected Varargs invokeJava(LuaState state, Varargs args) throws LuaError { return fn.invoke(state, args); }
        };
    }
}
