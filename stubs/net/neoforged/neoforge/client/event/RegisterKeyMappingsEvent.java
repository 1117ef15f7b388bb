/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
    private final List<KeyMapping> mappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) { this.mappings = mappings; }

    public void register(KeyMapping mapping) { mappings.add(mapping); }
}
