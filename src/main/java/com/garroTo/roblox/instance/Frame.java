/*
 * A GuiObject with class name Frame that adds no properties of its own.
 */
package com.garroTo.roblox.instance;

/**
 * Frame instance.
 */
public class Frame extends GuiObject {
    public Frame() {
        super("Frame");
    }
}
