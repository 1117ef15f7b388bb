/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (no registry here serves it). */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Placed at the entity's eyes, looking along its rotation. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        setPosition(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ());
        rotation.rotationYXZ((float) Math.toRadians(-entity.getYRot()), (float) Math.toRadians(entity.getXRot()), 0f);
    }

    protected void setPosition(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public Vec3 getPosition() { return position; }
    public boolean isInitialized() { return entity != null; }
    public org.joml.Vector3f getLookVector() { return rotation.transform(new org.joml.Vector3f(0, 0, -1)); }
    public org.joml.Vector3f getUpVector() { return rotation.transform(new org.joml.Vector3f(0, 1, 0)); }
    public org.joml.Vector3f getLeftVector() { return rotation.transform(new org.joml.Vector3f(-1, 0, 0)); }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public float getYRot() { return entity == null ? 0f : entity.getYRot(); }
    public float getXRot() { return entity == null ? 0f : entity.getXRot(); }
}
