/*
 * Models a scripted sound whose actual playback lives in SoundManager, addressed by a random key
 * made once per instance. The isPlaying flag records what scripts asked for; while it is set,
 * volume, pitch, position and sound id changes are pushed to the manager at once, and exceptions
 * from the manager are swallowed so script calls keep working. play, resume, stop and pause set
 * the flag before talking to the manager, and SoundManager calls onEnded when a non-looped clip
 * finishes. A Part or Attachment parent gives 3D playback at its position; any other parent gives
 * flat playback.
 */
package com.garroTo.roblox.instance;

import com.garroTo.client.audio.SoundManager;
import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

import java.util.UUID;

/**
 * Roblox-compatible Sound instance played through the SoundManager.
 */
public class Sound extends Instance {
    /**
     * Random per instance, so each sound and each clone addresses its own channel in SoundManager.
     */
    private final String soundKey = UUID.randomUUID().toString();
    private String soundId = "";
    private double volume = 1;
    private double pitch = 1;
    private double playbackSpeed = 1;
    private boolean looped = false;
    private double timePosition = 0;
    private boolean isPlaying = false;

    // 3D Attenuation Properties (in studs)
    private double minDistance = 10.0;
    private double maxDistance = 100.0;
    private double emitterSize = 10.0;
    private String rollOffMode = "Inverse";

    public double getMinDistance() { return minDistance; }
    /**
     * MinDistance and EmitterSize are one value under two names; setting either overwrites both.
     */
    public void setMinDistance(double d) { this.minDistance = d; this.emitterSize = d; }

    public double getEmitterSize() { return emitterSize; }
    public void setEmitterSize(double d) { this.emitterSize = d; this.minDistance = d; }

    public double getMaxDistance() { return maxDistance; }
    public void setMaxDistance(double d) { this.maxDistance = d; }

    public String getRollOffMode() { return rollOffMode; }
    public void setRollOffMode(String mode) { this.rollOffMode = mode != null ? mode : "Inverse"; }

    public final RBXScriptSignal played = new RBXScriptSignal("Played");
    public final RBXScriptSignal stopped = new RBXScriptSignal("Stopped");
    public final RBXScriptSignal ended = new RBXScriptSignal("Ended");

    public Sound() { super("Sound"); }

    public String getSoundKey() {
        return soundKey;
    }

    public String getSoundId() {
        return soundId;
    }

    public void setSoundId(String id) {
        String newId = id != null ? id : "";
        // Setting the same id again leaves playback alone; a different id while playing restarts
        // from the current position with the new source.
        boolean changed = !newId.equals(this.soundId);
        this.soundId = newId;
        if (changed && isPlaying) {
            // Play the new source from the current position without resetting the playing state
            try {
                triggerPlay(getTimePosition());
            } catch (Throwable ignored) {}
        }
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        // Negative volume is raised to 0, and the new level reaches the manager only while
        // playing; otherwise it is used at the next play.
        this.volume = Math.max(0, volume);
        if (isPlaying) {
            try { SoundManager.getInstance().setVolume(soundKey, this.volume); }
            catch (Throwable ignored) {}
        }
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
        this.playbackSpeed = pitch; // Keep them synced
        if (isPlaying) {
            try { SoundManager.getInstance().setPitch(soundKey, playbackSpeed); }
            catch (Throwable ignored) {}
        }
    }

    public double getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(double playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
        this.pitch = playbackSpeed; // Keep them synced
        if (isPlaying) {
            try { SoundManager.getInstance().setPitch(soundKey, this.playbackSpeed); }
            catch (Throwable ignored) {}
        }
    }

    public boolean isLooped() {
        return looped;
    }

    public void setLooped(boolean looped) {
        this.looped = looped;
    }

    /**
     * Script-set or last known clip length, kept until the manager reports a positive length.
     */
    private double timeLength = 120.0;

    public double getTimeLength() {
        // Once the clip has loaded its length comes from FMOD; before that, a script's own value
        // or 120 seconds. A non-positive length is reported as 120 seconds.
        try {
            double length = SoundManager.getInstance().getTimeLength(soundKey);
            if (length > 0) timeLength = length;
        } catch (Throwable ignored) {}
        return timeLength > 0 ? timeLength : 120.0;
    }

    public void setTimeLength(double len) {
        this.timeLength = len;
    }


    public double getTimePosition() {
        // While playing, the manager's position is cached here and a negative answer keeps the
        // last cached value; while stopped or paused the cached value is returned unchanged.
        if (isPlaying) {
            try {
                double pos = SoundManager.getInstance().getTimePosition(soundKey);
                if (pos >= 0) timePosition = pos;
            } catch (Throwable ignored) {}
        }
        return timePosition;
    }

    public void setTimePosition(double t) {
        this.timePosition = Math.max(0, t);
        if (isPlaying) {
            try { SoundManager.getInstance().setTimePosition(soundKey, this.timePosition); }
            catch (Throwable ignored) {}
        }
    }

    public boolean isPlaying() {
        try {
            // True only when scripts asked for playback and the manager still reports the channel
            // as playing; if the manager call throws, the flag alone decides.
            return isPlaying && SoundManager.getInstance().isPlaying(soundKey);
        } catch (Throwable e) {
            return isPlaying;
        }
    }

    public boolean isLuaPlaying() {
        // Returns the flag only; SoundManager clears it when a non-looped clip ends by itself.
        return this.isPlaying;
    }

    /** Called by SoundManager when a non-looped clip has played to its end. */
    public void onEnded() {
        // The flag is cleared before Ended fires, so handlers already see the sound as stopped.
        this.isPlaying = false;
        ended.fire(null, null);
    }

    public int getPlaybackLoudness() {
        // A stopped sound reports 0 without asking the manager, as does any manager failure.
        if (!isPlaying) return 0;
        try {
            return SoundManager.getInstance().getPlaybackLoudness(soundKey);
        } catch (Throwable e) {
            return 0;
        }
    }

    public Vector3 getWorldSoundPosition() {
        Instance parent = this.getParent();
        if (parent == null) return null;

        // Sounds parented directly to a Model have no 3D position
        if (parent instanceof Model) {
            return null;
        }

        // Regular Part-attached sounds
        if (parent instanceof Part p) {
            CFrame cf = p.getCFrame();
            // Uses the CFrame translation; getPosition is only the fallback for a null CFrame.
            if (cf != null) {
                return new Vector3(cf.x, cf.y, cf.z);
            }
            return p.getPosition();
        }

        // Attachment-based sounds
        if (parent instanceof Attachment att) {
            return att.getWorldPosition();
        }

        // Any other parent gives no position, which makes triggerPlay choose flat playback.
        return null;
    }

    private void triggerPlay(double startTime) {
        // Register with SoundManager so it can update this sound in real time.
        SoundManager.getInstance().registerActiveSound(this);
        Vector3 pos = getWorldSoundPosition();
        if (pos != null) {
            double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC; // Audio units per stud
            double wx = pos.x * scale;
            double wy = pos.y * scale;
            double wz = pos.z * scale;

            // Scale min/max distances to match coords
            double minD = Math.max(0.5, this.minDistance * scale);
            // Distances are floored after scaling: a scaled minimum of 0.2 becomes 0.5, and a
            // scaled maximum of 0.3 then becomes 1.5, so the maximum always exceeds the minimum by
            // at least 1.
            double maxD = Math.max(minD + 1.0, this.maxDistance * scale);

            SoundManager.getInstance().playSound3D(
                    soundKey, soundId, volume, playbackSpeed, looped, startTime,
                    true, wx, wy, wz, minD, maxD
            );
        } else {
            // Without a world position the sound goes through playSound, which takes no position
            // or distances.
            SoundManager.getInstance().playSound(soundKey, soundId, volume, playbackSpeed, looped, startTime);
        }
    }

    /**
     * Moves the playing audio source to the sound's current world position.
     */
    public void update3DWorldPosition() {
        // Only playing sounds are moved; a sound whose parent gives no position keeps the position
        // its channel already has.
        if (!isPlaying) return;
        Vector3 pos = getWorldSoundPosition();
        if (pos != null) {
            double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
            SoundManager.getInstance().update3DPosition(soundKey, pos.x * scale, pos.y * scale, pos.z * scale);
        }
    }

    private boolean isDescendant(Instance child, Instance ancestor) {
        Instance cur = child.getParent();
        while (cur != null) {
            if (cur == ancestor) return true;
            cur = cur.getParent();
        }
        return false;
    }

    public void play() {
        this.isPlaying = true;
        // Play always restarts from the beginning; the flag is set and Played fires even if
        // starting the channel throws.
        this.timePosition = 0;
        SoundManager.getInstance().registerActiveSound(this);
        try {
            triggerPlay(0.0);
        } catch (Throwable ignored) {}
        played.fire(null, null);
    }

    public void resume() {
        // Unlike play, resume keeps timePosition and fires no signal.
        this.isPlaying = true;
        SoundManager.getInstance().registerActiveSound(this);
        try {
            SoundManager.getInstance().resumeSound(soundKey);
            // If resuming did not restart playback, start fresh at timePosition
            if (!SoundManager.getInstance().isPlaying(soundKey)) {
                // The fallback start uses the cached timePosition, which is refreshed only by
                // getTimePosition calls made while playing.
                triggerPlay(timePosition);
            }
        } catch (Throwable ignored) {}
    }

    public void stop() {
        // Clearing the flag first stops later setters from pushing to the manager even if
        // stopSound throws; Stopped fires in either case.
        this.isPlaying = false;
        try {
            SoundManager.getInstance().stopSound(soundKey);
        } catch (Throwable ignored) {}
        stopped.fire(null, null);
    }

    public void pause() {
        // Pause fires no signal and leaves timePosition at its last cached value, which resume
        // falls back to.
        this.isPlaying = false;
        try {
            SoundManager.getInstance().pauseSound(soundKey);
        } catch (Throwable ignored) {}
    }

    @Override
    public void destroy() {
        // Stops first so the channel is halted and Stopped fires before the base destroy runs.
        stop();
        super.destroy();
    }

    @Override
    protected void copyPropertiesTo(Instance target) {
        super.copyPropertiesTo(target);
        if (target instanceof Sound s) {
            // A target that is not playing only stores these values; setting min distance also
            // sets its emitter size, and length and position are read live from this sound's
            // channel.
            s.setSoundId(getSoundId());
            s.setVolume(getVolume());
            s.setPitch(getPitch());
            s.setPlaybackSpeed(getPlaybackSpeed());
            s.setLooped(isLooped());
            s.setMinDistance(getMinDistance());
            s.setMaxDistance(getMaxDistance());
            s.setRollOffMode(getRollOffMode());
            s.setTimeLength(getTimeLength());
            s.setTimePosition(getTimePosition());
        }
    }
}
