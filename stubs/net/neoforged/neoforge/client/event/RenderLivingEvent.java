/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLivingEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.LivingEntity;

public abstract class RenderLivingEvent<T extends LivingEntity, M> extends net.neoforged.bus.api.Event {
    private final LivingEntity entity;

    protected RenderLivingEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }

    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(LivingEntity entity) { super(entity); }
    }
}
