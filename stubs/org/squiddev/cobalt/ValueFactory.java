/* Stand-in for Cobalt's org.squiddev.cobalt.ValueFactory (no registry here serves Cobalt). */
package org.squiddev.cobalt;

import java.util.Arrays;

public final class ValueFactory {
    private ValueFactory() {}

    public static LuaBoolean valueOf(boolean b) { return b ? Constants.TRUE : Constants.FALSE; }
    public static LuaValue valueOf(int i) { return new LuaJ.Plain(org.luaj.vm2.LuaValue.valueOf(i)); }
    public static LuaValue valueOf(long l) { return valueOf((double) l); }
    public static LuaValue valueOf(double d) { return new LuaJ.Plain(org.luaj.vm2.LuaValue.valueOf(d)); }
    /** A null string is nil. */
    public static LuaValue valueOf(String s) { return s == null ? Constants.NIL : new LuaJ.Plain(org.luaj.vm2.LuaValue.valueOf(s)); }

    /** first, then every value of rest. */
    public static Varargs varargsOf(LuaValue first, Varargs rest) {
        LuaValue[] values = new LuaValue[rest.count() + 1];
        values[0] = first;
        for (int i = 1; i < values.length; i++) values[i] = rest.arg(i);
        return varargsOf(values);
    }

    public static Varargs varargsOf(LuaValue... values) {
        if (values.length == 0) return Constants.NONE;
        if (values.length == 1 && values[0] != null) return values[0];
        LuaValue[] copy = Arrays.copyOf(values, values.length);
        for (int i = 0; i < copy.length; i++) if (copy[i] == null) copy[i] = Constants.NIL;
        return new Varargs() {
            @Override public LuaValue arg(int i) { return i >= 1 && i <= copy.length ? copy[i - 1] : Constants.NIL; }
            @Override public int count() { return copy.length; }
        };
    }
}
