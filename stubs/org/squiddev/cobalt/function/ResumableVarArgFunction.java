/*
 * Stand-in for Cobalt's org.squiddev.cobalt.function.ResumableVarArgFunction (no registry here
 * serves Cobalt). LuaJ suspends a yielding thread inside invoke, so resume is not called here.
 */
package org.squiddev.cobalt.function;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.UnwindThrowable;
import org.squiddev.cobalt.Varargs;
import org.squiddev.cobalt.debug.DebugFrame;

public abstract class ResumableVarArgFunction<T> extends LuaFunction {
    protected abstract Varargs invoke(LuaState state, DebugFrame frame, Varargs args) throws LuaError, UnwindThrowable;

    public abstract Varargs resume(LuaState state, T object, Varargs value) throws LuaError, UnwindThrowable;

    @Override
    protected Varargs invokeJava(LuaState state, Varargs args) throws LuaError, UnwindThrowable {
        return invoke(state, null, args);
    }
}
