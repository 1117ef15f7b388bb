/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (no registry here serves it). */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Health, damage and death as plain state; hurt and die post NeoForge's damage and death events. */
public class LivingEntity extends Entity {
    private float health = 20f;
    private float maxHealth = 20f;
    public int hurtTime, hurtDuration = 10, deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public boolean swinging;
    protected boolean dead;
    private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
    private final AttributeInstance movementSpeed = new AttributeInstance(Attributes.MOVEMENT_SPEED, 0.1);

    public LivingEntity(Level level) { super(level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(maxHealth, health)); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0f; }
    public DamageSources damageSources() { return new DamageSources(); }

    @Override public void setOldPosAndRot() { super.setOldPosAndRot(); yBodyRotO = yBodyRot; yHeadRotO = yHeadRot; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    /**
     * Only movement speed exists here, so any other attribute gives null.
     */
    public AttributeInstance getAttribute(Object attribute) { return attribute == Attributes.MOVEMENT_SPEED ? movementSpeed : null; }

    /** Takes amount from health after NeoForge's incoming-damage event; dies at zero. */
    public boolean hurt(DamageSource source, float amount) {
        if (dead || !isAlive()) return false;
        var event = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        // Subtracts the event's amount directly, with no armor or invulnerability ticks, both of
        // which the game applies.
        setHealth(health - event.getAmount());
        hurtTime = hurtDuration;
        if (health <= 0f) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        var event = new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        dead = true;
        health = 0f;
        // Removes the entity at once on the server, while the game keeps it for its death
        // animation and removes it some ticks later.
        if (level != null && !level.isClientSide()) remove(RemovalReason.KILLED);
    }

    public void animateHurt(float yaw) { hurtTime = hurtDuration; }
    public void swing(net.minecraft.world.InteractionHand hand) { swinging = true; }
    public void jumpFromGround() { setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z); }
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return false; }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
}
