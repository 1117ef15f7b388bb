package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.ColorSequence;
import com.garroTo.roblox.math.NumberRange;
import com.garroTo.roblox.math.NumberSequence;
import com.garroTo.roblox.math.Vector2;
import com.garroTo.roblox.math.Vector3;

/**
 * Container class for visual effect instances: ForceField, Decal, PointLight, ParticleEmitter.
 * Each is a separate static nested class.
 */
public final class Effects {

    /**
     * ForceField — applies a visual shield effect to the parent Part.
     */
    public static class ForceField extends Instance {
        public boolean visible = true;
        public ForceField() { super("ForceField"); }
    }

    /**
     * Decal — applies a texture to one face of the parent Part.
     */
    public static class Decal extends Instance {
        /**
         * Empty string is the "no texture" default.
         */
        public String texture = "";               // rbxassetid or URL
        public double transparency = 0.0;
        public Decal() { super("Decal"); }
    }

    /**
     * PointLight — omnidirectional light source attached to a Part.
     */
    public static class PointLight extends Instance {
        /**
         * Public fields with no clamping, so brightness, range and transparency take any value
         * written to them.
         */
        public Color3 color = Color3.WHITE;
        public double brightness = 1.0;
        public double range = 16.0;
        public boolean enabled = true;
        public boolean shadows = false;

        public PointLight() { super("PointLight"); }
    }

    /**
     * ParticleEmitter — spawns short-lived particles at the parent Part's position.
     */
    public static class ParticleEmitter extends Instance {
        /**
         * Every emitter builds its own sequence and range objects, so emitters do not share them.
         */
        public ColorSequence color = new ColorSequence(Color3.WHITE);
        public NumberSequence size = new NumberSequence(1f);
        public NumberSequence transparency = new NumberSequence(0f);
        public NumberSequence squash = new NumberSequence(0f);
        public NumberRange lifetime = new NumberRange(1, 2);
        public NumberRange speed = new NumberRange(5, 10);
        public NumberRange rotSpeed = new NumberRange(0, 0);
        public NumberRange rotation = new NumberRange(0, 0);
        public Vector3 acceleration = Vector3.ZERO;
        public Vector2 spreadAngle = new Vector2(0, 0);
        public String emissionDirection = "Top";
        public double velocityInheritance = 0;
        /**
         * Continuous rate, independent of the one-shot bursts queued by emit.
         */
        public double rate = 20; // particles per second
        public double lightEmission = 0;
        public double lightInfluence = 0;
        public double drag = 0;
        public double zOffset = 0;
        public boolean enabled = true;
        public boolean lockedToPart = false;
        public String texture = "";
        /**
         * Only grows here. Whatever consumes the bursts is expected to read it and reset it.
         */
        public int pendingBursts = 0;

        public ParticleEmitter() { super("ParticleEmitter"); }

        /** Queue a burst of particles (at least one). */
        public void emit(int count) {
            // A count of zero or less still queues one particle. For example, emit(0) and emit(-5)
            // each add 1, and emit(10) adds 10.
            pendingBursts += Math.max(1, count);
        }
    }
}
