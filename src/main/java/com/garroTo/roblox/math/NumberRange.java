/*
 * Holds a min and max pair, stored as given with no check that min ≤ max; the one-argument
 * constructor sets both ends to the same value.
 */
package com.garroTo.roblox.math;

/** Immutable range of numbers, mirroring Roblox NumberRange. */
public final class NumberRange {
    public final double min, max;

    public NumberRange(double value) { this(value, value); }

    public NumberRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() { return Vector3.format(min) + " " + Vector3.format(max); }
}
