/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent (no registry here serves it). */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingDeathEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) { this.entity = entity; this.source = source; }

    public LivingEntity getEntity() { return entity; }
    public DamageSource getSource() { return source; }
}
