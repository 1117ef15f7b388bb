/*
 * Stand-in for Cobalt's org.squiddev.cobalt.function.ResumableVarArgFunction (no registry here
 * serves Cobalt): invoke may yield (LuaThread.yield); resume then gives the results from the
 * values the coroutine is resumed with.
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

    @Override
    protected Varargs resumeJava(LuaState state, Varargs values) throws LuaError, UnwindThrowable {
        return resume(state, null, values);
    }
}
