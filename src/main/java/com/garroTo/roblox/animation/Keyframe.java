package com.garroTo.roblox.animation;

import com.garroTo.roblox.instance.Instance;

/**
 * Represents a Roblox Keyframe instance.
 * Holds a time and a list of Poses.
 */
public class Keyframe extends Instance {

    /**
     * Seconds on the timeline; no range check, so negative values are accepted.
     */
    private float time = 0.0f;

    public Keyframe() {
        super("Keyframe");
    }

    public Keyframe(float time) {
        super("Keyframe");
        this.time = time;
    }

    public float getTime() { return time; }
    /**
     * Changing the time after the keyframe was added to a KeyframeSequence does not re-sort that
     * sequence's list.
     */
    public void setTime(float time) { this.time = time; }

    /**
     * Get all direct Pose children of this Keyframe.
     */
    public java.util.List<Pose> getPoses() {
        // Returns a new list each call. Only direct Pose children are included; other child types
        // are skipped.
        java.util.List<Pose> list = new java.util.ArrayList<>();
        for (com.garroTo.roblox.instance.Instance child : getChildren()) {
            if (child instanceof Pose p) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Parents the given pose to this keyframe; null is ignored.
     */
    public void addPose(Pose pose) {
        if (pose != null) {
            pose.setParent(this);
        }
    }
}
