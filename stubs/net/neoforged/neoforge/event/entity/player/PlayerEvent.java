/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent (no registry here serves it). */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public abstract class PlayerEvent extends net.neoforged.bus.api.Event {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }
}
