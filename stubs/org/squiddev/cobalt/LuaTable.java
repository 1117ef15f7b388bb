/* Stand-in for Cobalt's org.squiddev.cobalt.LuaTable (no registry here serves Cobalt), on a LuaJ table. */
package org.squiddev.cobalt;

public final class LuaTable extends LuaValue {
    private final org.luaj.vm2.LuaTable table;

    public LuaTable() {
        this(new org.luaj.vm2.LuaTable());
        LuaJ.register(table, this);
    }

    LuaTable(org.luaj.vm2.LuaTable table) { this.table = table; }

    @Override public org.luaj.vm2.LuaTable toLuaJ() { return table; }

    /** Never null: a missing key gives NIL. */
    public LuaValue rawget(LuaValue key) { return LuaJ.wrap(table.rawget(key.toLuaJ())); }
    public LuaValue rawget(String key) { return LuaJ.wrap(table.rawget(key)); }
    public LuaValue rawget(int key) { return LuaJ.wrap(table.rawget(key)); }

    /** A nil or NaN key raises an error. */
    public void rawset(LuaValue key, LuaValue value) throws LuaError { LuaJ.call(() -> { table.rawset(key.toLuaJ(), value.toLuaJ()); return null; }); }
    public void rawset(String key, LuaValue value) { table.rawset(key, value.toLuaJ()); }
    public void rawset(int key, LuaValue value) { table.rawset(key, value.toLuaJ()); }

    /** The entry after key (key and value), or NIL at the end. */
    public Varargs next(LuaValue key) throws LuaError { return LuaJ.call(() -> LuaJ.wrap(table.next(key.toLuaJ()))); }

    public int length() { return table.length(); }
}
