package com.garroTo.roblox.animation;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.math.CFrame;

import java.util.HashMap;
import java.util.Map;

/**
 * AnimationTrack holds the active playback state, smooth blending weights, 
 * time position, speed, and signals interactions.
 */
public class AnimationTrack extends Instance {

    private final Animation animation;
    private final KeyframeSequence sequence;
    
    // Playback state
    private boolean isPlaying = false;
    private boolean isLooped = true;
    private double timePosition = 0.0;
    private double speed = 1.0;
    
    // Blending Fade Weight (0.0 to 1.0)
    private float weightCurrent = 1.0f;
    private float weightTarget = 1.0f;
    private float weightFadeSpeed = 0.0f; // Weight changed per second
    
    // Priority
    private int priority = 0;
    
    // Signals
    public final RBXScriptSignal stopped = new RBXScriptSignal("Stopped");
    public final RBXScriptSignal keyframeReached = new RBXScriptSignal("KeyframeReached");
    public final RBXScriptSignal ended = new RBXScriptSignal("Ended");
    public final RBXScriptSignal didLoop = new RBXScriptSignal("DidLoop");

    public AnimationTrack(Animation animation, KeyframeSequence sequence) {
        super("AnimationTrack");
        this.animation = animation;
        // A null sequence is replaced by an empty one, so getLength and evaluate never run on
        // null. Looping defaults from the sequence.
        this.sequence = sequence != null ? sequence : new KeyframeSequence();
        this.isLooped = this.sequence.isLoop();
    }

    public Animation getAnimation() {
        return animation;
    }

    public KeyframeSequence getSequence() {
        return sequence;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isLooped() {
        return isLooped;
    }

    public void setLooped(boolean looped) {
        this.isLooped = looped;
    }

    public double getLength() {
        return sequence.getLength();
    }

    public double getTimePosition() {
        return timePosition;
    }

    public void setTimePosition(double timePosition) {
        // Negative positions clamp to 0. No upper bound is applied here.
        this.timePosition = Math.max(0.0, timePosition);
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public float getWeightCurrent() {
        return weightCurrent;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Plays the track with optional fade-in duration and weight.
     * @param fadeInTime Seconds to fade from 0 to weight.
     * @param weight Target weight (0.0 to 1.0).
     * @param speed Initial speed multiplier.
     */
    public void play(double fadeInTime, double weight, double speed) {
        this.isPlaying = true;
        // play treats speed 0 as 1, but setSpeed and adjustSpeed accept 0 and store it unchanged.
        this.speed = speed != 0.0 ? speed : 1.0;
        // A weight of zero or less becomes 1. Weights above 1 are kept.
        this.weightTarget = (float) (weight > 0.0 ? weight : 1.0);
        
        if (fadeInTime > 0.001) {
            this.weightCurrent = 0.0f;
            // For example, weight 1 with fadeInTime 0.5 gives 2 per second, so full weight arrives
            // after 0.5 s of step calls.
            this.weightFadeSpeed = (float) (this.weightTarget / fadeInTime);
        } else {
            this.weightCurrent = this.weightTarget;
            this.weightFadeSpeed = 0.0f;
        }
        
        // Playing again always restarts from time 0, even mid-play.
        this.timePosition = 0.0;
    }

    /**
     * Stops playback with an optional fade-out time.
     * @param fadeOutTime Seconds to fade from current weight to 0.
     */
    public void stop(double fadeOutTime) {
        // Stopping a track that is not playing fires no signal.
        if (!isPlaying) return;
        
        // A track still at weight 0 (a fade-in not yet stepped) has nothing to fade: it stops now.
        if (fadeOutTime > 0.001 && this.weightCurrent > 0.0001f) {
            this.weightTarget = 0.0f;
            // The rate is based on the current weight: 0.8 over 0.4 s gives 2 per second.
            // isPlaying stays true, and Stopped fires from step once the weight reaches about 0.
            this.weightFadeSpeed = (float) (this.weightCurrent / fadeOutTime);
        } else {
            this.isPlaying = false;
            this.weightCurrent = 0.0f;
            stopped.fire(null, null);
        }
    }

    /**
     * Changes playback speed.
     * @param speed Target speed multiplier.
     */
    public void adjustSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Adjusts weight fade mix target immediately or over fade time.
     */
    public void adjustWeight(double weight, double fadeTime) {
        // There is no clamp here. A target of 0 with a fade also ends playback in step and fires
        // Stopped.
        this.weightTarget = (float) weight;
        if (fadeTime > 0.001) {
            this.weightFadeSpeed = (float) (Math.abs(weightTarget - weightCurrent) / fadeTime);
        } else {
            this.weightCurrent = weightTarget;
            this.weightFadeSpeed = 0.0f;
        }
    }

    /**
     * Steps time, handles fades and loops, and blends the evaluated pose into the given target map.
     * @param dt Seconds delta.
     * @param outBlendedTransforms Target accumulation map.
     * @param outWeights Blending map tracking accumulated weight per limb.
     */
    public void step(double dt, Map<String, CFrame> outBlendedTransforms, Map<String, Float> outWeights) {
        if (!isPlaying) return;

        // Update weight fade
        if (weightFadeSpeed > 0.0001f) {
            if (weightCurrent < weightTarget) {
                weightCurrent = Math.min(weightTarget, weightCurrent + (float) (weightFadeSpeed * dt));
            } else if (weightCurrent > weightTarget) {
                weightCurrent = Math.max(weightTarget, weightCurrent - (float) (weightFadeSpeed * dt));
                if (weightCurrent <= 0.0001f && weightTarget == 0.0f) {
                    this.isPlaying = false;
                    stopped.fire(null, null);
                    return;
                }
            }
        }

        // A faded-out track neither advances time nor contributes a pose.
        if (weightCurrent <= 0.0001f) {
            return; // Fully faded out
        }

        // Step time
        double seqLen = sequence.getLength();
        double before = timePosition;
        timePosition += dt * speed;
        // KeyframeReached fires with the name of each keyframe that this step passes.
        for (Keyframe kf : sequence.getKeyframes()) {
            if (kf.getTime() > before && kf.getTime() <= timePosition) keyframeReached.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(kf.getName()));
        }
        
        // Sequences of 0.001 s or shorter never loop or end.
        if (seqLen > 0.001 && timePosition >= seqLen) {
            if (isLooped) {
                // The modulo keeps the overshoot: with length 2, 2.3 becomes 0.3. DidLoop fires
                // once per step even if dt spans several loops.
                timePosition %= seqLen;
                didLoop.fire(null, null);
            } else {
                // A non-looped track clamps to the end and fires Ended then Stopped. Its final
                // pose is still blended this step.
                timePosition = seqLen;
                isPlaying = false;
                ended.fire(null, null);
                stopped.fire(null, null);
            }
        }

        // Extract transforms from sequence
        Map<String, CFrame> rawPoses = new HashMap<>();
        sequence.evaluate(timePosition, rawPoses);

        // Blend poses into target map based on weight
        for (Map.Entry<String, CFrame> e : rawPoses.entrySet()) {
            String limb = e.getKey();
            CFrame cf = e.getValue();
            
            CFrame existing = outBlendedTransforms.get(limb);
            float existingWeight = outWeights.getOrDefault(limb, 0.0f);
            
            // The first contributor takes the pose fully regardless of its own weight, and so does
            // any track meeting accumulated weight of 0.001 or less.
            if (existing == null || existingWeight <= 0.001f) {
                // Take pose fully
                outBlendedTransforms.put(limb, cf);
                outWeights.put(limb, weightCurrent);
            } else {
                // Lerp toward this track's pose by its share of the accumulated weight
                float totalW = existingWeight + weightCurrent;
                // Example: existing weight 1 and this track 0.5 give alpha 0.5/1.5 = 1/3 and a new
                // total of 1.5. The result depends on step order; priority is not consulted.
                float blendAlpha = weightCurrent / totalW;
                
                CFrame blended = existing.lerp(cf, blendAlpha);
                outBlendedTransforms.put(limb, blended);
                outWeights.put(limb, totalW);
            }
        }
    }
}
