/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob (no registry here serves it). */
package net.minecraft.world.entity;

public class Mob extends LivingEntity {
    private boolean noAi, persistent, canPickUpLoot;

    public Mob(net.minecraft.world.level.Level level) { super(level); }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { this.persistent = true; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    /**
     * Ignored here, while the game stores the slot's drop chance.
     */
    public void setDropChance(EquipmentSlot slot, float chance) {}
}
