/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SimpleSoundInstance (no registry here serves it). */
package net.minecraft.client.resources.sounds;

/** A sound to play once; the game's own sounds are not played here. */
public class SimpleSoundInstance {
    public static SimpleSoundInstance forUI(net.minecraft.sounds.SoundEvent sound, float pitch) { return new SimpleSoundInstance(); }
}
