package com.garroTo.runtime;

import org.squiddev.cobalt.Constants;
import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaThread;
import org.squiddev.cobalt.UnwindThrowable;
import org.squiddev.cobalt.ValueFactory;
import org.squiddev.cobalt.Varargs;
import org.squiddev.cobalt.debug.DebugFrame;
import org.squiddev.cobalt.function.ResumableVarArgFunction;

/**
 * A resumable Lua function that notifies a {@link YieldHandler} and then
 * yields the current Lua thread.
 */
public class RobloxYieldFunction extends ResumableVarArgFunction<Void> {

    @FunctionalInterface
    public interface YieldHandler {
        /**
         * Called synchronously, before the thread yields.
         */
        void onYield(LuaState state, Varargs args) throws LuaError;
    }

    private final YieldHandler onYield;

    public RobloxYieldFunction(YieldHandler onYield) {
        this.onYield = onYield;
    }

    /**
     * The handler runs before the yield so it can register the thread before control leaves. A
     * LuaError from the handler propagates and no yield happens.
     */
    @Override
    protected Varargs invoke(LuaState state, DebugFrame frame, Varargs args)
            throws LuaError, UnwindThrowable {
        if (onYield != null) {
            onYield.onYield(state, args);
        }
        
        try {
            LuaThread curr = state.getCurrentThread();
            if (curr != null && curr.isAlive()) {
                // Yields nil to the resumer; the values the thread is later resumed with come back
                // through resume().
                return LuaThread.yield(state, ValueFactory.varargsOf(Constants.NIL));
            }
        } catch (LuaError e) {
            // A dead thread has nothing to yield; return immediately.
            if (e.getMessage() != null && e.getMessage().contains("dead thread")) {
                // A dead thread returns no values; any other LuaError is rethrown.
                return Constants.NONE;
            }
            throw e;
        }
        
        // Not in a live thread: return immediately.
        return Constants.NONE;
    }

    /**
     * Called when the thread is resumed; returns the values it was resumed
     * with.
     */
    @Override
    public Varargs resume(LuaState state, Void object, Varargs value) {
        // A null resume value becomes zero results.
        return value != null ? value : Constants.NONE;
    }
}
