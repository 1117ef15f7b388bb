/*
 * Holds a mouse's hit frame, target instance and screen x/y as settable state, and exposes key,
 * button and move signals for listeners; nothing here fires them or updates the state.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

public class Mouse extends Instance {
    private CFrame hit = CFrame.IDENTITY;
    private Instance target = null;
    private int x = 0;
    private int y = 0;

    public final RBXScriptSignal keyDown = new RBXScriptSignal("KeyDown");
    public final RBXScriptSignal keyUp = new RBXScriptSignal("KeyUp");
    public final RBXScriptSignal button1Down = new RBXScriptSignal("Button1Down");
    public final RBXScriptSignal button1Up = new RBXScriptSignal("Button1Up");
    public final RBXScriptSignal move = new RBXScriptSignal("Move");

    public Mouse() { super("Mouse"); }
    public CFrame getHit() { return hit; }
    /**
     * Null resets to CFrame.IDENTITY; setHitPosition instead builds a frame from a position alone.
     */
    public void setHit(CFrame hit) { this.hit = hit != null ? hit : CFrame.IDENTITY; }
    public void setHitPosition(Vector3 pos) { hit = new CFrame(pos); }
    public Instance getTarget() { return target; }
    /**
     * May be null; the initial target is null.
     */
    public void setTarget(Instance target) { this.target = target; }
    public int getX() { return x; }
    /**
     * Coordinates are stored unchecked.
     */
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
}
