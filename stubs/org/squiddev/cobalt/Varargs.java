/*
 * Stand-in for Cobalt's org.squiddev.cobalt.Varargs (no registry here serves Cobalt): a list of
 * Lua values, 1-based, that hands its work on to LuaJ.
 */
package org.squiddev.cobalt;

public abstract class Varargs {
    /** The value at index i (1-based); NIL past the end. */
    public abstract LuaValue arg(int i);

    public abstract int count();

    public LuaValue first() { return arg(1); }

    /** The values from index start on. */
    public Varargs subargs(int start) {
        int n = count();
        if (start <= 1) return this;
        if (start > n) return Constants.NONE;
        LuaValue[] values = new LuaValue[n - start + 1];
        for (int i = 0; i < values.length; i++) values[i] = arg(start + i);
        return ValueFactory.varargsOf(values);
    }
}
