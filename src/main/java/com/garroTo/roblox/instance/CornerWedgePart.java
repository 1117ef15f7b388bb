/*
 * A Part with class name CornerWedgePart whose inherited shape is set to CornerWedge.
 */
package com.garroTo.roblox.instance;

/**
 * CornerWedgePart instance
 */
public class CornerWedgePart extends Part {
    public CornerWedgePart() {
        super("CornerWedgePart");
        this.shape = "CornerWedge";
    }
}
