/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attributes (no registry here serves it). */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}

    public static final Object MOVEMENT_SPEED = "generic.movement_speed";
}
