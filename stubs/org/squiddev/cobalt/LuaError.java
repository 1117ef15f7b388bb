/* Stand-in for Cobalt's org.squiddev.cobalt.LuaError (no registry here serves Cobalt). */
package org.squiddev.cobalt;

public class LuaError extends Exception {
    public LuaError(String message) { super(message); }

    public LuaError(Throwable cause) { super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause); }
}
