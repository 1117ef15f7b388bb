/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSources (no registry here serves it). */
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource generic() { return new DamageSource(null); }
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) { return new DamageSource(player); }
}
