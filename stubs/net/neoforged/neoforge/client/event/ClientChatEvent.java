/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientChatEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

public class ClientChatEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final String message;

    public ClientChatEvent(String message) { this.message = message; }

    public String getMessage() { return message; }
}
