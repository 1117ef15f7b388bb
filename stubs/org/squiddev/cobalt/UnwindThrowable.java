/*
 * Stand-in for Cobalt's org.squiddev.cobalt.UnwindThrowable (no registry here serves Cobalt). LuaJ
 * suspends a yielding thread where it stands, so nothing here throws it.
 */
package org.squiddev.cobalt;

public class UnwindThrowable extends Throwable {
    private UnwindThrowable() { super(null, null, false, false); }
}
