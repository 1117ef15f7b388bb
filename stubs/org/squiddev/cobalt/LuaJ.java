/*
 * Part of the Cobalt stand-in (stubs/org/squiddev/cobalt): the bridge between the Cobalt-shaped
 * values that the mod uses and the LuaJ values that do the work. A table, function, thread or
 * userdata is the same Java object each time it crosses from LuaJ.
 */
package org.squiddev.cobalt;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class LuaJ {
    private LuaJ() {}

    /** LuaJ tables, functions and threads that crossed into Java, to the value that stands for them. */
    private static final Map<org.luaj.vm2.LuaValue, WeakReference<LuaValue>> WRAPPERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    interface Action<T> { T get(); }

    /** Runs a LuaJ call, turning a LuaJ error into a Cobalt one. */
    static <T> T call(Action<T> action) throws LuaError {
        try {
            return action.get();
        } catch (org.luaj.vm2.LuaError e) {
            throw new LuaError(e.getMessage());
        }
    }

    /** The state whose thread runs now. */
    public static LuaState activeState() { return LuaState.active(); }

    static void register(org.luaj.vm2.LuaValue raw, LuaValue value) {
        WRAPPERS.put(raw, new WeakReference<>(value));
    }

    /** The Cobalt value that stands for a LuaJ value. */
    public static LuaValue wrap(org.luaj.vm2.LuaValue v) {
        if (v == null || v.isnil()) return Constants.NIL;
        if (v.isboolean()) return v.toboolean() ? Constants.TRUE : Constants.FALSE;
        if (v instanceof LuaUserdata.Backed b) return b.owner;
        if (v instanceof LuaThread.Token t) return t.owner;
        if (v instanceof org.squiddev.cobalt.function.LuaFunction.Adapter a) return a.owner();
        if (v.type() == org.luaj.vm2.LuaValue.TNUMBER || v.type() == org.luaj.vm2.LuaValue.TSTRING) {
            return new Plain(v);
        }
        synchronized (WRAPPERS) {
            WeakReference<LuaValue> ref = WRAPPERS.get(v);
            LuaValue known = ref == null ? null : ref.get();
            if (known != null) return known;
            LuaValue made;
            if (v instanceof org.luaj.vm2.LuaTable t) made = new LuaTable(t);
            else if (v.isfunction()) made = new org.squiddev.cobalt.function.LuaFunction.Native(v);
            else if (v instanceof org.luaj.vm2.LuaUserdata u) made = new LuaUserdata(u.m_instance);
            else made = new Plain(v);
            register(v, made);
            return made;
        }
    }

    public static org.luaj.vm2.Varargs unwrap(Varargs args) {
        if (args instanceof LuaValue v) return v.toLuaJ();
        int n = args.count();
        org.luaj.vm2.LuaValue[] values = new org.luaj.vm2.LuaValue[n];
        for (int i = 0; i < n; i++) values[i] = args.arg(i + 1).toLuaJ();
        return org.luaj.vm2.LuaValue.varargsOf(values);
    }

    public static Varargs wrap(org.luaj.vm2.Varargs args) {
        if (args instanceof org.luaj.vm2.LuaValue v) return wrap(v);
        int n = args.narg();
        LuaValue[] values = new LuaValue[n];
        for (int i = 0; i < n; i++) values[i] = wrap(args.arg(i + 1));
        return ValueFactory.varargsOf(values);
    }

    /** Nil, numbers and strings: values without identity. */
    static final class Plain extends LuaValue {
        private final org.luaj.vm2.LuaValue value;

        Plain(org.luaj.vm2.LuaValue value) { this.value = value; }

        @Override public org.luaj.vm2.LuaValue toLuaJ() { return value; }

        @Override
        public boolean equals(Object o) { return o instanceof Plain p && p.value.raweq(value); }

        @Override
        public int hashCode() { return value.hashCode(); }
    }
}
