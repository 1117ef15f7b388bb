/* Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionHand (no registry here serves it). */
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
