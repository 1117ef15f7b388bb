/*
 * Holds an animation asset id string on an Instance created with the name "Animation", turning
 * null into an empty string in both the constructor and the setter, so getAnimationId never
 * returns null.
 */
package com.garroTo.roblox.animation;

import com.garroTo.roblox.instance.Instance;

/**
 * Animation contains a Roblox animation AssetId (rbxassetid://<id>).
 */
public class Animation extends Instance {

    private String animationId = "";

    public Animation() {
        super("Animation");
    }

    public Animation(String animationId) {
        super("Animation");
        this.animationId = animationId != null ? animationId : "";
    }

    public String getAnimationId() {
        return animationId;
    }

    public void setAnimationId(String animationId) {
        this.animationId = animationId != null ? animationId : "";
    }
}
