/*
 * Part whose constructor passes class name WedgePart and sets the shape to Wedge.
 */
package com.garroTo.roblox.instance;

/** Wedge part primitive */
public class WedgePart extends Part {
    public WedgePart() {
        super("WedgePart");
        this.shape = "Wedge";
    }
}
