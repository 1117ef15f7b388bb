/*
 * Stand-in for Cobalt's org.squiddev.cobalt.LuaValue (no registry here serves Cobalt). Every value
 * stands for a LuaJ value (toLuaJ) and hands its work on to it.
 */
package org.squiddev.cobalt;

public abstract class LuaValue extends Varargs {
    /** The LuaJ value that this value stands for. */
    public abstract org.luaj.vm2.LuaValue toLuaJ();

    @Override public LuaValue arg(int i) { return i == 1 ? this : Constants.NIL; }
    @Override public int count() { return 1; }

    public boolean isNil() { return toLuaJ().isnil(); }
    /** True for strings and numbers, as in Lua. */
    public boolean isString() { return toLuaJ().isstring(); }
    /** True for numbers and numeric strings, as in Lua. */
    public boolean isNumber() { return toLuaJ().isnumber(); }

    public String typeName() { return toLuaJ().typename(); }

    public boolean toBoolean() { return toLuaJ().toboolean(); }
    public double toDouble() { return toLuaJ().todouble(); }
    public int toInteger() { return toLuaJ().toint(); }

    public String checkString() throws LuaError { return LuaJ.call(() -> toLuaJ().checkjstring()); }
    public double checkDouble() throws LuaError { return LuaJ.call(() -> toLuaJ().checkdouble()); }
    public int checkInteger() throws LuaError { return LuaJ.call(() -> toLuaJ().checkint()); }
    public boolean checkBoolean() throws LuaError { return LuaJ.call(() -> toLuaJ().checkboolean()); }

    public LuaTable checkTable() throws LuaError {
        if (this instanceof LuaTable t) return t;
        throw new LuaError("bad argument (table expected, got " + typeName() + ")");
    }

    public String optString(String def) throws LuaError { return isNil() ? def : checkString(); }
    public double optDouble(double def) throws LuaError { return isNil() ? def : checkDouble(); }
    public int optInteger(int def) throws LuaError { return isNil() ? def : checkInteger(); }
    public long optLong(long def) throws LuaError { return isNil() ? def : LuaJ.call(() -> toLuaJ().checklong()); }
    public boolean optBoolean(boolean def) throws LuaError { return isNil() ? def : checkBoolean(); }
    public LuaTable optTable(LuaTable def) throws LuaError { return isNil() ? def : checkTable(); }

    /** The value's metatable, or null. */
    public LuaTable getMetatable(LuaState state) {
        org.luaj.vm2.LuaValue metatable = toLuaJ().getmetatable();
        return metatable == null ? null : (LuaTable) LuaJ.wrap(metatable);
    }

    public void setMetatable(LuaState state, LuaTable metatable) {
        toLuaJ().setmetatable(metatable == null ? null : metatable.toLuaJ());
    }

    @Override
    public String toString() { return toLuaJ().tojstring(); }
}
