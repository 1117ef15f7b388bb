/*
 * Adds mouse click and activation signals to an image label. Each button gets its own five
 * signals, and nothing in this class fires them.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;

/**
 * ImageButton instance.
 * Extends ImageLabel to support clickable image-backed buttons.
 */
public class ImageButton extends ImageLabel {
    public final RBXScriptSignal mouseButton1Click = new RBXScriptSignal("MouseButton1Click");
    public final RBXScriptSignal mouseButton1Down = new RBXScriptSignal("MouseButton1Down");
    public final RBXScriptSignal mouseButton1Up = new RBXScriptSignal("MouseButton1Up");
    public final RBXScriptSignal mouseButton2Click = new RBXScriptSignal("MouseButton2Click");
    public final RBXScriptSignal activated = new RBXScriptSignal("Activated");

    public ImageButton() {
        super("ImageButton");
    }

    /**
     * Lets subclasses keep these signals under their own class name.
     */
    public ImageButton(String className) {
        super(className);
    }
}
