/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.PoseStack (no registry here serves it). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of real JOML pose and normal matrices. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() { stack.removeLast(); }
    public Pose last() { return stack.getLast(); }
    public void translate(double x, double y, double z) { stack.getLast().pose.translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        stack.getLast().pose.scale(x, y, z);
        // Scales normals by the same factors; the game's PoseStack uses their inverses, or only
        // their signs when all three match.
        stack.getLast().normal.scale(x, y, z);
    }

    public void mulPose(Quaternionf q) {
        stack.getLast().pose.rotate(q);
        stack.getLast().normal.rotate(q);
    }

    public void mulPose(Matrix4f m) { stack.getLast().pose.mul(m); }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
