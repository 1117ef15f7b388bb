/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (no registry here serves it). */
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private final org.joml.Quaternionf cameraOrientation = new org.joml.Quaternionf();

    public org.joml.Quaternionf cameraOrientation() { return cameraOrientation; }
}
