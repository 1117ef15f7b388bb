/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.VertexConsumer (no registry here serves it). */
package com.mojang.blaze3d.vertex;

/** Accepts vertices; nothing is drawn. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(org.joml.Matrix4f pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF); }
    /**
     * Ignores pose and passes the normal on unchanged, unlike the game, which first turns it by
     * the pose's normal matrix.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return setNormal(x, y, z); }
}
