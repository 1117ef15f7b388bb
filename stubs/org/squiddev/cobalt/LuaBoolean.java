/* Stand-in for Cobalt's org.squiddev.cobalt.LuaBoolean (no registry here serves Cobalt). */
package org.squiddev.cobalt;

public final class LuaBoolean extends LuaValue {
    private final boolean value;

    LuaBoolean(boolean value) { this.value = value; }

    @Override public org.luaj.vm2.LuaValue toLuaJ() { return org.luaj.vm2.LuaValue.valueOf(value); }
}
