/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (no registry here serves it). */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;

/**
 * Placed at the entity's eyes, looking along its rotation as the game's camera does. Detached, it
 * moves back along its look by the distance that CalculateDetachedCameraDistanceEvent answers
 * (default 4), turned round first for the mirrored view. No blocks clip it.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private float yRot, xRot;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        setRotation(entity.getViewYRot(partialTick), entity.getXRot());
        Vec3 feet = entity.getPosition(partialTick);
        setPosition(feet.x, feet.y + entity.getEyeHeight(), feet.z);
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180f, -xRot);
            float distance = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4.0f)).getDistance();
            org.joml.Vector3f back = rotation.transform(new org.joml.Vector3f(0, 0, distance));
            setPosition(position.x + back.x, position.y + back.y, position.z + back.z);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    protected void setPosition(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public Vec3 getPosition() { return position; }
    public boolean isInitialized() { return entity != null; }
    public org.joml.Vector3f getLookVector() { return rotation.transform(new org.joml.Vector3f(0, 0, -1)); }
    public org.joml.Vector3f getUpVector() { return rotation.transform(new org.joml.Vector3f(0, 1, 0)); }
    public org.joml.Vector3f getLeftVector() { return rotation.transform(new org.joml.Vector3f(-1, 0, 0)); }
    public Quaternionf rotation() { return rotation; }
}
