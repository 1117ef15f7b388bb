/* Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvent (no registry here serves it). */
package net.minecraft.sounds;

public record SoundEvent(net.minecraft.resources.ResourceLocation location) {}
