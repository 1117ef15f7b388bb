/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;

public abstract class RenderFrameEvent extends net.neoforged.bus.api.Event {
    private final DeltaTracker partialTick;

    protected RenderFrameEvent(DeltaTracker partialTick) { this.partialTick = partialTick; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public static class Pre extends RenderFrameEvent {
        public Pre(DeltaTracker partialTick) { super(partialTick); }
    }
}
