/*
 * A named joint transform held as an Instance, together with a weight and easing settings; Pose
 * children nested under it act as its subposes. The fields start non-null, the constructor and
 * setCFrame replace a null CFrame with IDENTITY, and the easing setters ignore null, so the
 * getters never return null.
 */
package com.garroTo.roblox.animation;

import com.garroTo.roblox.instance.Instance;

/**
 * Represents a Roblox Pose instance.
 * Holds a body-part name, a CFrame, a weight, and an easing style and direction.
 */
public class Pose extends Instance {

    private com.garroTo.roblox.math.CFrame cframe = com.garroTo.roblox.math.CFrame.IDENTITY;
    private float weight = 1.0f;
    /**
     * These defaults match the ones EasingHelper.ease uses for null arguments.
     */
    private com.garroTo.roblox.animation.EasingHelper.EasingStyle easingStyle = com.garroTo.roblox.animation.EasingHelper.EasingStyle.Linear;
    private com.garroTo.roblox.animation.EasingHelper.EasingDirection easingDirection = com.garroTo.roblox.animation.EasingHelper.EasingDirection.Out;

    public Pose() {
        super("Pose");
    }

    public Pose(String name, com.garroTo.roblox.math.CFrame cframe) {
        super("Pose");
        this.setName(name);
        this.cframe = cframe != null ? cframe : com.garroTo.roblox.math.CFrame.IDENTITY;
    }

    public com.garroTo.roblox.math.CFrame getCFrame() { return cframe; }
    public void setCFrame(com.garroTo.roblox.math.CFrame cframe) {
        this.cframe = cframe != null ? cframe : com.garroTo.roblox.math.CFrame.IDENTITY;
    }

    public float getWeight() { return weight; }
    public void setWeight(float weight) { this.weight = weight; }

    public com.garroTo.roblox.animation.EasingHelper.EasingStyle getEasingStyle() { return easingStyle; }
    /**
     * Unlike setCFrame, a null argument leaves the current style in place instead of resetting it.
     */
    public void setEasingStyle(com.garroTo.roblox.animation.EasingHelper.EasingStyle easingStyle) {
        if (easingStyle != null) this.easingStyle = easingStyle;
    }

    public com.garroTo.roblox.animation.EasingHelper.EasingDirection getEasingDirection() { return easingDirection; }
    public void setEasingDirection(com.garroTo.roblox.animation.EasingHelper.EasingDirection easingDirection) {
        if (easingDirection != null) this.easingDirection = easingDirection;
    }

    /**
     * Get all direct subposes (Poses nested inside this Pose instance).
     */
    public java.util.List<Pose> getSubPoses() {
        // A new list is built on each call from direct Pose children only, in getChildren order.
        // Deeper levels need another call on each subpose.
        java.util.List<Pose> list = new java.util.ArrayList<>();
        for (com.garroTo.roblox.instance.Instance child : getChildren()) {
            if (child instanceof Pose p) {
                list.add(p);
            }
        }
        return list;
    }
}
