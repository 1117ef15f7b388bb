/* Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (no registry here serves it). */
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    public net.neoforged.neoforge.network.registration.PayloadRegistrar registrar(String version) {
        return new net.neoforged.neoforge.network.registration.PayloadRegistrar(version);
    }
}
