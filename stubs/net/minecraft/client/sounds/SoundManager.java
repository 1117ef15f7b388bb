/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager (no registry here serves it). */
package net.minecraft.client.sounds;

/** The game's own sounds are not played here. */
public class SoundManager {
    public void play(net.minecraft.client.resources.sounds.SimpleSoundInstance sound) {}
}
