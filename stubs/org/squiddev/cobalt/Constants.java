/* Stand-in for Cobalt's org.squiddev.cobalt.Constants (no registry here serves Cobalt). */
package org.squiddev.cobalt;

public final class Constants {
    private Constants() {}

    public static final LuaValue NIL = new LuaJ.Plain(org.luaj.vm2.LuaValue.NIL);
    public static final LuaBoolean TRUE = new LuaBoolean(true);
    public static final LuaBoolean FALSE = new LuaBoolean(false);
    /** No values at all. */
    public static final Varargs NONE = new Varargs() {
        @Override public LuaValue arg(int i) { return NIL; }
        @Override public int count() { return 0; }
    };

    public static final LuaValue INDEX = ValueFactory.valueOf("__index");
    public static final LuaValue EQ = ValueFactory.valueOf("__eq");
    public static final LuaValue TOSTRING = ValueFactory.valueOf("__tostring");
}
