/*
 * Adds mouse-click and activation signals to a text label, while all text and GUI properties come
 * from TextLabel; this class only declares the signals and never fires them itself.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;

public class TextButton extends TextLabel {

    public final RBXScriptSignal mouseButton1Click = new RBXScriptSignal("MouseButton1Click");
    public final RBXScriptSignal mouseButton1Down = new RBXScriptSignal("MouseButton1Down");
    public final RBXScriptSignal mouseButton1Up = new RBXScriptSignal("MouseButton1Up");
    public final RBXScriptSignal mouseButton2Click = new RBXScriptSignal("MouseButton2Click");
    public final RBXScriptSignal activated = new RBXScriptSignal("Activated");

    public TextButton() { super("TextButton"); }

    public TextButton(String className) { super(className); }
}
