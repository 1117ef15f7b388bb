/* Stand-in for Cobalt's org.squiddev.cobalt.LuaUserdata (no registry here serves Cobalt), on a LuaJ userdata. */
package org.squiddev.cobalt;

public final class LuaUserdata extends LuaValue {
    public Object instance;
    private final Backed userdata;

    public LuaUserdata(Object instance) {
        this.instance = instance;
        this.userdata = new Backed(this, instance);
    }

    @Override public org.luaj.vm2.LuaValue toLuaJ() { return userdata; }

    /** The LuaJ side; it knows its Cobalt value and is equal only to itself. */
    static final class Backed extends org.luaj.vm2.LuaUserdata {
        final LuaUserdata owner;

        Backed(LuaUserdata owner, Object instance) {
            super(instance);
            this.owner = owner;
        }

        @Override public boolean equals(Object o) { return this == o; }
        @Override public int hashCode() { return System.identityHashCode(this); }
        @Override public boolean raweq(org.luaj.vm2.LuaValue v) { return this == v; }
        @Override public boolean raweq(org.luaj.vm2.LuaUserdata v) { return this == v; }
    }
}
