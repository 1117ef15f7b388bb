/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (no registry here serves it). */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A world without blocks: its entities only. The client and the server level of one process share
 * the entity store, so an entity added on one side is seen on the other.
 */
public abstract class Level implements BlockGetter {
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD =
            net.minecraft.resources.ResourceKey.create(net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));

    protected final List<Entity> entities;

    protected Level(List<Entity> entities) { this.entities = entities; }

    public abstract boolean isClientSide();

    /** Whether this side has the entity: each side has its own copy of a player. */
    protected boolean sees(Entity e) { return true; }

    public net.minecraft.server.MinecraftServer getServer() { return null; }

    public net.minecraft.resources.ResourceKey<Level> dimension() { return OVERWORLD; }

    @Override public BlockState getBlockState(net.minecraft.core.BlockPos pos) { return BlockState.AIR; }

    public Entity getEntity(int id) {
        synchronized (entities) {
            for (Entity e : entities) if (e.getId() == id && sees(e)) return e;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            for (Entity e : entities) if (e.getUUID().equals(uuid) && sees(e)) return e;
        }
        return null;
    }

    /** Adds the entity to the shared store. */
    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) {
            if (!entities.contains(entity)) entities.add(entity);
        }
        return true;
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) e.remove(reason);
    }

    /** Called by Entity.remove. */
    public void forget(Entity entity) {
        synchronized (entities) { entities.remove(entity); }
    }

    public Iterable<Entity> getAllEntities() {
        synchronized (entities) { return new ArrayList<>(entities.stream().filter(this::sees).toList()); }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
}
