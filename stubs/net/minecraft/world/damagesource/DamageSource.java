/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource (no registry here serves it). */
package net.minecraft.world.damagesource;

public class DamageSource {
    private final net.minecraft.world.entity.Entity attacker;

    public DamageSource(net.minecraft.world.entity.Entity attacker) { this.attacker = attacker; }

    public net.minecraft.world.entity.Entity getEntity() { return attacker; }
}
