/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelPart (no registry here serves it). */
package net.minecraft.client.model.geom;

/** A model part's pose: rotation, offset and visibility. */
public class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;
    private float initX, initY, initZ, initXRot, initYRot, initZRot;

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
    }

    /** Back to the pose it was built with. */
    public void resetPose() {
        x = initX; y = initY; z = initZ;
        xRot = initXRot; yRot = initYRot; zRot = initZRot;
    }

    /** Sets the pose resetPose returns to. */
    public void setInitialPose(float x, float y, float z) {
        this.x = initX = x;
        this.y = initY = y;
        this.z = initZ = z;
    }
}
