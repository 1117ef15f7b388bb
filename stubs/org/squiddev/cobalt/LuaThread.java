/*
 * Stand-in for Cobalt's org.squiddev.cobalt.LuaThread (no registry here serves Cobalt), on a LuaJ
 * coroutine: run starts or resumes it and returns when it yields or ends.
 */
package org.squiddev.cobalt;

import org.squiddev.cobalt.function.LuaFunction;

public final class LuaThread extends LuaValue {
    private final LuaState state;
    private final org.luaj.vm2.LuaThread thread;

    public LuaThread(LuaState state, LuaFunction function) {
        this(state, new org.luaj.vm2.LuaThread(state.globals, function.toLuaJ()));
        LuaJ.register(thread, this);
    }

    LuaThread(LuaState state, org.luaj.vm2.LuaThread thread) {
        this.state = state;
        this.thread = thread;
    }

    @Override public org.luaj.vm2.LuaValue toLuaJ() { return thread; }

    /** False once the thread's function has returned or failed. */
    public boolean isAlive() { return thread.state.status != org.luaj.vm2.LuaThread.STATUS_DEAD; }

    /**
     * Starts or resumes thread with args; returns what it yields or returns. An error in the
     * thread, or resuming a dead one ("cannot resume dead coroutine"), raises a LuaError.
     */
    public static Varargs run(LuaThread thread, Varargs args) throws LuaError {
        LuaState previous = LuaState.activate(thread.state);
        try {
            org.luaj.vm2.Varargs result = thread.thread.resume(LuaJ.unwrap(args));
            if (!result.arg1().toboolean()) throw new LuaError(result.arg(2).tojstring());
            return LuaJ.wrap(result.subargs(2));
        } finally {
            LuaState.activate(previous);
        }
    }

    /** Suspends the running thread with args; returns the values it is next resumed with. */
    public static Varargs yield(LuaState state, Varargs args) throws LuaError {
        return LuaJ.call(() -> LuaJ.wrap(state.globals.yield(LuaJ.unwrap(args))));
    }
}
