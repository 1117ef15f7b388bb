package com.garroTo.roblox.animation;

import com.garroTo.roblox.instance.Instance;

/**
 * Represents a Roblox KeyframeSequence instance.
 * Handles chronological sorting of keyframes and evaluating discrete animation trees
 * deterministically at any time `t` using easing styles and directions.
 */
public class KeyframeSequence extends Instance {

    private boolean loop = true;
    /**
     * Largest keyframe time ever added. It only grows and is not recomputed if a keyframe's time
     * changes later.
     */
    private float length = 0.0f;
    
    // Sorted keyframes
    private final java.util.List<Keyframe> keyframes = new java.util.ArrayList<>();

    public KeyframeSequence() {
        super("KeyframeSequence");
    }

    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }

    public float getLength() { return length; }

    /**
     * Safely adds a keyframe and re-sorts the timeline.
     */
    public void addKeyframe(Keyframe kf) {
        // Null is ignored and leaves the timeline unchanged.
        if (kf == null) return;
        kf.setParent(this);
        keyframes.add(kf);
        // Re-sorting on every add keeps evaluate's pair search valid. The sort is stable, so
        // keyframes with equal times keep insertion order.
        keyframes.sort(java.util.Comparator.comparingDouble(Keyframe::getTime));
        
        // Update length dynamically
        if (kf.getTime() > length) {
            length = kf.getTime();
        }
    }

    public java.util.List<Keyframe> getKeyframes() {
        // Read-only view. It reflects later adds, but callers cannot bypass addKeyframe's sorting.
        return java.util.Collections.unmodifiableList(keyframes);
    }

    /**
     * Evaluates the animation at the given time and writes a CFrame for every pose name,
     * including nested subposes, using eased interpolation between the surrounding keyframes.
     * 
     * @param time The current timeline point in seconds.
     * @param outTransforms The destination map to hold the resulting transforms.
     */
    public void evaluate(double time, java.util.Map<String, com.garroTo.roblox.math.CFrame> outTransforms) {
        // With no keyframes, outTransforms is left untouched.
        if (keyframes.isEmpty()) return;

        // Single keyframe
        if (keyframes.size() == 1) {
            collectPoses(keyframes.get(0), outTransforms);
            return;
        }

        // Clamping edges
        if (time <= keyframes.get(0).getTime()) {
            collectPoses(keyframes.get(0), outTransforms);
            return;
        }
        Keyframe lastKf = keyframes.get(keyframes.size() - 1);
        if (time >= lastKf.getTime()) {
            collectPoses(lastKf, outTransforms);
            return;
        }

        // Identify adjacent interpolation pairs
        Keyframe startKeyframe = keyframes.get(0);
        Keyframe endKeyframe = keyframes.get(1);
        // Because time lies strictly between the first and last times here, some pair always
        // contains it. The first matching pair wins.
        for (int i = 0; i < keyframes.size() - 1; i++) {
            if (time >= keyframes.get(i).getTime() && time <= keyframes.get(i + 1).getTime()) {
                startKeyframe = keyframes.get(i);
                endKeyframe = keyframes.get(i + 1);
                break;
            }
        }

        double span = endKeyframe.getTime() - startKeyframe.getTime();
        // Spans under 0.0001 s are treated as zero so the division cannot blow up; alpha 0 yields
        // the start pose. Example: start 1.0, end 2.0, time 1.25 gives 0.25.
        double rawAlpha = span > 0.0001 ? (time - startKeyframe.getTime()) / span : 0.0;

        // Gather all recursive Poses from both timeline points, keyed by name
        java.util.Map<String, Pose> poses0 = new java.util.HashMap<>();
        java.util.Map<String, Pose> poses1 = new java.util.HashMap<>();

        flattenPoses(startKeyframe, poses0);
        flattenPoses(endKeyframe, poses1);

        // Combine every joint/subpose name found on either timeline
        java.util.Set<String> allLimbNames = new java.util.HashSet<>(poses0.keySet());
        allLimbNames.addAll(poses1.keySet());

        // Perform isolated easing per CFrame
        for (String limb : allLimbNames) {
            Pose startPose = poses0.get(limb);
            Pose endPose = poses1.get(limb);

            // Fallback to identity if one keyframe is missing this limb
            com.garroTo.roblox.math.CFrame startCFrame = startPose != null ? startPose.getCFrame() : com.garroTo.roblox.math.CFrame.IDENTITY;
            com.garroTo.roblox.math.CFrame endCFrame = endPose != null ? endPose.getCFrame() : com.garroTo.roblox.math.CFrame.IDENTITY;

            // Easing is taken from the start pose
            com.garroTo.roblox.animation.EasingHelper.EasingStyle style = startPose != null ? startPose.getEasingStyle() : com.garroTo.roblox.animation.EasingHelper.EasingStyle.Linear;
            com.garroTo.roblox.animation.EasingHelper.EasingDirection dir = startPose != null ? startPose.getEasingDirection() : com.garroTo.roblox.animation.EasingHelper.EasingDirection.Out;

            double easedAlpha = com.garroTo.roblox.animation.EasingHelper.ease(rawAlpha, style, dir);

            // Interpolate between the two CFrames
            com.garroTo.roblox.math.CFrame blended = startCFrame.lerp(endCFrame, easedAlpha);
            // Existing entries are overwritten; names absent from both keyframes keep whatever the
            // map already held.
            outTransforms.put(limb, blended);
        }
    }

    /**
     * Copies one keyframe's CFrames without blending; used for single-keyframe timelines and the
     * clamped ends.
     */
    private void collectPoses(Keyframe kf, java.util.Map<String, com.garroTo.roblox.math.CFrame> out) {
        java.util.Map<String, Pose> poses = new java.util.HashMap<>();
        flattenPoses(kf, poses);
        for (java.util.Map.Entry<String, Pose> e : poses.entrySet()) {
            out.put(e.getKey(), e.getValue().getCFrame());
        }
    }

    private void flattenPoses(Keyframe kf, java.util.Map<String, Pose> out) {
        for (Pose p : kf.getPoses()) {
            flattenPoseRecursive(p, out);
        }
    }

    /**
     * Depth-first walk that includes nested subposes, so deeper poses with a duplicate name
     * replace earlier ones.
     */
    private void flattenPoseRecursive(Pose p, java.util.Map<String, Pose> out) {
        if (p == null) return;
        out.put(p.getName(), p);
        for (Pose sub : p.getSubPoses()) {
            flattenPoseRecursive(sub, out);
        }
    }
}
