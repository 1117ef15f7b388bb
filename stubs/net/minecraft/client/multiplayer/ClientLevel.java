/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel (no registry here serves it). */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel(List<Entity> entities) { super(entities); }

    @Override public boolean isClientSide() { return true; }
    @Override protected boolean sees(Entity e) { return !(e instanceof net.minecraft.server.level.ServerPlayer); }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    /** The client-side players in this level. */
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
}
