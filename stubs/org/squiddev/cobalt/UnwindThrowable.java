/*
 * Stand-in for Cobalt's org.squiddev.cobalt.UnwindThrowable (no registry here serves Cobalt):
 * thrown by LuaThread.yield out of the Java function that yields.
 */
package org.squiddev.cobalt;

public class UnwindThrowable extends Throwable {
    static final UnwindThrowable INSTANCE = new UnwindThrowable();

    private UnwindThrowable() { super(null, null, false, false); }
}
