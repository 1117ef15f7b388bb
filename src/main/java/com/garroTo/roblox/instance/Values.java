/*
 * Defines six instance types that each hold one typed value, expose a public Changed signal, and
 * carry the value across copyPropertiesTo. Every setValue stores the value first and then fires
 * the signal with two null arguments, even when the new value equals the old one. The string,
 * CFrame and Vector3 setters replace null with their default, while ObjectValue stores null as
 * given.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

/** Value object instances for runtime data storage and change signaling */
public final class Values {

    public static class BoolValue extends Instance {
        private boolean value;
        /**
         * Listeners get no old or new value from fire, so they must call getValue, which already
         * returns the new value because assignment comes before the fire.
         */
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public BoolValue() { super("BoolValue"); }
        /**
         * Assigns the field directly, so cloning does not fire Changed; the cast assumes the
         * target is of the same type.
         */
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((BoolValue) target).value = value; }
        public boolean getValue() { return value; }
        public void setValue(boolean value) { this.value = value; changed.fire(null, null); }
    }

    public static class NumberValue extends Instance {
        private double value;
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public NumberValue() { super("NumberValue"); }
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((NumberValue) target).value = value; }
        public double getValue() { return value; }
        public void setValue(double value) { this.value = value; changed.fire(null, null); }
    }

    public static class StringValue extends Instance {
        private String value = "";
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public StringValue() { super("StringValue"); }
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((StringValue) target).value = value; }
        public String getValue() { return value; }
        /**
         * Null becomes the empty string, matching the field's initial value, so getValue never
         * returns null.
         */
        public void setValue(String value) { this.value = value != null ? value : ""; changed.fire(null, null); }
    }

    public static class ObjectValue extends Instance {
        private Instance value;
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public ObjectValue() { super("ObjectValue"); }
        /**
         * Only the reference is copied, so the clone points at the same Instance as the original.
         */
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((ObjectValue) target).value = value; }
        public Instance getValue() { return value; }
        public void setValue(Instance value) { this.value = value; changed.fire(null, null); }
    }

    public static class CFrameValue extends Instance {
        private CFrame value = CFrame.IDENTITY;
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public CFrameValue() { super("CFrameValue"); }
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((CFrameValue) target).value = value; }
        public CFrame getValue() { return value; }
        /**
         * Null resets to CFrame.IDENTITY, the same default as the field, and the setter still
         * fires Changed.
         */
        public void setValue(CFrame value) { this.value = value != null ? value : CFrame.IDENTITY; changed.fire(null, null); }
    }

    public static class Vector3Value extends Instance {
        private Vector3 value = Vector3.ZERO;
        public final RBXScriptSignal changed = new RBXScriptSignal("Changed");
        public Vector3Value() { super("Vector3Value"); }
        @Override protected void copyPropertiesTo(Instance target) { super.copyPropertiesTo(target); ((Vector3Value) target).value = value; }
        public Vector3 getValue() { return value; }
        public void setValue(Vector3 value) { this.value = value != null ? value : Vector3.ZERO; changed.fire(null, null); }
    }
}
