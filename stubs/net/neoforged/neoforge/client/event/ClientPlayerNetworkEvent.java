/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) { this.player = player; }

    public LocalPlayer getPlayer() { return player; }

    public static class Clone extends ClientPlayerNetworkEvent {
        /**
         * Keeps only the new player; NeoForge's Clone also keeps the old.
         */
        public Clone(LocalPlayer newPlayer) { super(newPlayer); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) { super(player); }
    }
}
