/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (no registry here serves it). */
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Plain state only: identity, name, position, rotation, motion, tags, custom name and removal. */
public class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private static int nextId = 1;

    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public boolean hasImpulse;
    public int invulnerableTime;
    public int tickCount;
    private boolean onGround = true;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, silent;
    private final Set<String> tags = new HashSet<>();
    protected float width = 0.6f, height = 1.8f;

    public Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    /**
     * Without a custom name this gives the Java class's simple name, while the game falls back to
     * the entity type's description.
     */
    public Component getName() { return customName != null ? customName : Component.literal(getClass().getSimpleName()); }
    public String getScoreboardName() { return getName().getString(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getPosition(float partialTick) { return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick); }
    public EntityType<?> getType() { return new EntityType<>(getClass().getSimpleName()); }
    public float getEyeHeight() { return height * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /**
     * Ignores partialTick, unlike the game, which interpolates the eye position between the old
     * and current positions.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public float getBbHeight() { return height; }
    public AABB getBoundingBox() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** At the start of each game tick: the old position and rotation that frames interpolate from. */
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return position().distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position().distanceToSqr(v); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getViewYRot(float partialTick) { return yRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }
    /**
     * Always true in this stub, since nothing clears it, while the game updates it from collisions
     * as the entity moves.
     */
    public boolean onGround() { return onGround; }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { this.removalReason = reason; if (level != null) level.forget(this); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /**
     * Fixed at false here, while the game checks vehicles and fluids.
     */
    public boolean isPassenger() { return false; }
    public boolean isInWater() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isInFluidType() { return false; }
    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }
}
