/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Zombie (no registry here serves it). */
package net.minecraft.world.entity.monster;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(net.minecraft.world.level.Level level) { super(level); height = 1.95f; }

    public void setBaby(boolean baby) { this.baby = baby; }
}
