/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Monster (no registry here serves it). */
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.Mob {
    public Monster(net.minecraft.world.level.Level level) { super(level); }
}
