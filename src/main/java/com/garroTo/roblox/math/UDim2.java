package com.garroTo.roblox.math;

/** Immutable 2D GUI coordinate: a scale of the parent's size plus a pixel offset per axis. */
public final class UDim2 {
    public final double xScale, yScale;
    public final int xOffset, yOffset;

    public UDim2() { this(0, 0, 0, 0); }

    public UDim2(double xScale, int xOffset, double yScale, int yOffset) {
        this.xScale = xScale;
        this.xOffset = xOffset;
        this.yScale = yScale;
        this.yOffset = yOffset;
    }

    @Override
    public String toString() { return "{" + Vector3.format(xScale) + ", " + xOffset + "}, {" + Vector3.format(yScale) + ", " + yOffset + "}"; }
}
