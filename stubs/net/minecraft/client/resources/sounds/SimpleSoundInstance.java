/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SimpleSoundInstance (no registry here serves it). */
package net.minecraft.client.resources.sounds;

/** A sound to play once; the game's own sounds are not played here. */
public class SimpleSoundInstance {
    private final net.minecraft.sounds.SoundEvent sound;

    private SimpleSoundInstance(net.minecraft.sounds.SoundEvent sound) { this.sound = sound; }

    public static SimpleSoundInstance forUI(net.minecraft.sounds.SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound); }

    public net.minecraft.sounds.SoundEvent getSound() { return sound; }
}
