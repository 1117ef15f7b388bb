package com.garroTo.roblox.animation;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Motor6D;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.CFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Animator is the engine that manages playing animations for a character,
 * blending its tracks and setting the Motor6D Transforms in the Part/Model hierarchy.
 */
public class Animator extends Instance {

    /**
     * The copy-on-write list lets a load during step, such as from a signal handler, avoid
     * disturbing iteration. The new track is first stepped on the next call.
     */
    private final List<AnimationTrack> tracks = new CopyOnWriteArrayList<>();

    public Animator() {
        super("Animator");
    }

    /**
     * Loads an animation into a new stopped track.
     */
    public AnimationTrack loadAnimation(Animation animation) {
        // A null animation returns null and adds no track.
        if (animation == null) return null;
        String id = animation.getAnimationId();
        KeyframeSequence seq = RobloxAnimationCache.getInstance().getSequence(id);
        AnimationTrack track = new AnimationTrack(animation, seq);
        // Every load adds a new track. Nothing in this class removes one.
        tracks.add(track);
        return track;
    }

    /**
     * Returns all tracks currently playing.
     */
    public List<AnimationTrack> getPlayingAnimationTracks() {
        List<AnimationTrack> list = new ArrayList<>();
        for (AnimationTrack t : tracks) {
            if (t.isPlaying()) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Steps all tracks, blends their poses, and applies them directly
     * to the passed R6 character model Motor6D joints.
     * 
     * @param dt Seconds delta since last step.
     * @param character The character Model containing Parts and Motor6D joints.
     */
    public void step(double dt, Model character) {
        if (character == null) return;

        // The maps are rebuilt every step, so blending follows the load order of the tracks.
        Map<String, CFrame> blendedTransforms = new HashMap<>();
        Map<String, Float> weights = new HashMap<>();

        // 1. Step all active tracks, gathering blended pose transforms
        for (AnimationTrack track : tracks) {
            if (track.isPlaying()) {
                track.step(dt, blendedTransforms, weights);
            }
        }

        // 2. Map CFrame results to the character's Motor6D joints,
        // found under Torso or HumanoidRootPart.

        applyTransform(character, "Torso", "HumanoidRootPart", "RootJoint", blendedTransforms.get("Torso"));
        applyTransform(character, "Torso", "Head", "Neck", blendedTransforms.get("Head"));
        applyTransform(character, "Torso", "Right Arm", "Right Shoulder", blendedTransforms.get("Right Arm"));
        applyTransform(character, "Torso", "Left Arm", "Left Shoulder", blendedTransforms.get("Left Arm"));
        applyTransform(character, "Torso", "Right Leg", "Right Hip", blendedTransforms.get("Right Leg"));
        applyTransform(character, "Torso", "Left Leg", "Left Hip", blendedTransforms.get("Left Leg"));
    }

    private void applyTransform(Model character, String parentPartName, String limbName, String jointName, CFrame transform) {
        Instance parentPart = character.findFirstChild(parentPartName);
        // A missing parent part, or a child that is not a Motor6D, is skipped without error.
        if (parentPart instanceof Part p) {
            Instance j = p.findFirstChild(jointName);
            if (j instanceof Motor6D m6d) {
                m6d.setTransform(transform != null ? transform : CFrame.IDENTITY);
            }
        }
        
        // Also set a joint of the same name stored in HumanoidRootPart
        Instance rootPart = character.findFirstChild("HumanoidRootPart");
        if (rootPart instanceof Part rp) {
            Instance j = rp.findFirstChild(jointName);
            if (j instanceof Motor6D m6d) {
                m6d.setTransform(transform != null ? transform : CFrame.IDENTITY);
            }
        }
    }
}
