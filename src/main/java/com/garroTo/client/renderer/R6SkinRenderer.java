/*
 * Draws an R6 rig as Minecraft-style skinned boxes in camera-relative space. render gets one
 * cutout, no-cull buffer for the skin and picks box sizes and texture rects by rig style. It then
 * calls renderLimb for each part that is not null. renderLimb turns the part's CFrame from studs
 * into blocks, may slide it along the torso's right axis, and rotates the pose stack. drawBox then
 * emits a base box and a slightly inflated overlay box, and vertex writes each corner with a tint
 * and full brightness.
 */
package com.garroTo.client.renderer;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.roblox.instance.Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders Roblox R6 characters using Minecraft player-skin textures.
 * UV mapping: front face uses texture rect starting at (uBase+depth, vBase+depth)
 * with tex dimensions 64×64.
 * <p>
 * isHurt parameter: false = normal colour, true = red tint.
 */
public class R6SkinRenderer {

    /**
     * One stud is 0.36 blocks: a part at x = 10 studs is drawn at 3.6 blocks.
     */
    public static final double ROBLOX_STUD_TO_MC = 0.36;

    /**
     * Draws all 6 parts of an R6Rig using the skin texture.
     */
    public static void render(
            R6Rig rig,
            ResourceLocation skin,
            boolean isSlim,
            Vec3 camPos,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        // Delegates with isHurt set to false, so every vertex is drawn in plain white.
        render(rig, skin, isSlim, camPos, poseStack, bufferSource, false);
    }

    /**
     * Overload that tints the rig red when isHurt is set.
     */
    public static void render(
            R6Rig rig,
            ResourceLocation skin,
            boolean isSlim,
            Vec3 camPos,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            boolean isHurt
    ) {
        // A null rig or skin draws nothing; after this check each part is null-checked on its own,
        // so a rig with missing limbs still draws the rest.
        if (rig == null || skin == null) return;

        // All limbs share this one buffer; with no culling, faces show from both sides, and the
        // cutout type discards fully transparent overlay pixels.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(skin));

        boolean isClassic = com.garroTo.client.animation.RigSyncManager.getRigStyle() == com.garroTo.client.animation.RigSyncManager.RigStyle.CLASSIC_R6;
        boolean isFirstPerson = net.minecraft.client.Minecraft.getInstance().options.getCameraType().isFirstPerson();
        // Compares by reference, so only the exact rig object held as the local rig counts; in
        // first person that rig is drawn without its head.
        boolean isLocalPlayer = (rig == com.garroTo.client.animation.RigSyncManager.getLocalRig());
        boolean hideHead = isFirstPerson && isLocalPlayer;

        // The torso frame is used only for its right vector when shifting limbs; without a torso
        // it falls back to the root part, then to identity.
        com.garroTo.roblox.math.CFrame torsoCF = (rig.torso != null) ? rig.torso.getCFrame() :
                                                                (rig.humanoidRootPart != null) ? rig.humanoidRootPart.getCFrame() :
                                                                com.garroTo.roblox.math.CFrame.IDENTITY;

        if (isClassic) {
            // Arguments after poseStack: half extents in blocks (x, y, z), the base texture rect
            // origin and its pixel width, height and depth, then the overlay rect origin. The head
            // is a 0.5-block cube textured from an 8×8×8 unwrap at (0,0), with its overlay at
            // (32,0).
            if (rig.head != null && !hideHead) renderLimb(rig.head, torsoCF, 0.0f, consumer, camPos, poseStack, 0.25f, 0.25f, 0.25f, 0, 0, 8, 8, 8, 32, 0, isHurt);
            if (rig.torso != null) renderLimb(rig.torso, torsoCF, 0.0f, consumer, camPos, poseStack, 0.36f, 0.36f, 0.18f, 16, 16, 8, 12, 4, 16, 32, isHurt);
            // Classic limbs pass a shift of 0, so they sit exactly at their part's converted
            // position.
            if (rig.rightArm != null) renderLimb(rig.rightArm, torsoCF, 0.0f, consumer, camPos, poseStack, 0.18f, 0.36f, 0.18f, 32, 48, 4, 12, 4, 48, 48, isHurt);
            if (rig.leftArm != null) renderLimb(rig.leftArm, torsoCF, 0.0f, consumer, camPos, poseStack, 0.18f, 0.36f, 0.18f, 40, 16, 4, 12, 4, 40, 32, isHurt);
            if (rig.rightLeg != null) renderLimb(rig.rightLeg, torsoCF, 0.0f, consumer, camPos, poseStack, 0.18f, 0.36f, 0.18f, 16, 48, 4, 12, 4, 0, 48, isHurt);
            if (rig.leftLeg != null) renderLimb(rig.leftLeg, torsoCF, 0.0f, consumer, camPos, poseStack, 0.18f, 0.36f, 0.18f, 0, 16, 4, 12, 4, 0, 32, isHurt);
        } else {
            if (rig.head != null && !hideHead) renderLimb(rig.head, torsoCF, 0.0f, consumer, camPos, poseStack, 0.250f, 0.250f, 0.250f, 0, 0, 8, 8, 8, 32, 0, isHurt);
            if (rig.torso != null) renderLimb(rig.torso, torsoCF, 0.0f, consumer, camPos, poseStack, 0.250f, 0.375f, 0.125f, 16, 16, 8, 12, 4, 16, 32, isHurt);

            // R15 arms: width 3 or 4, height 12, depth 4
            float armHx = isSlim ? 0.09375f : 0.125f; // 3/32 or 4/32
            // The pixel width also moves every later face rect in drawBox, because the U offsets
            // are built from u+d+w; slim arms use 3 pixels, wide arms 4.
            int armTexW = isSlim ? 3 : 4;
            // Worked values: wide gives 0.25+0.125-0.54 = -0.165 blocks, slim gives
            // 0.25+0.09375-0.54 = -0.19625. The right arm moves by this amount along the torso's
            // right vector and the left arm by its negation.
            float armShift = 0.250f + armHx - 0.540f;

            if (rig.rightArm != null) renderLimb(rig.rightArm, torsoCF, armShift, consumer, camPos, poseStack, armHx, 0.375f, 0.125f, 32, 48, armTexW, 12, 4, 48, 48, isHurt);
            if (rig.leftArm != null) renderLimb(rig.leftArm, torsoCF, -armShift, consumer, camPos, poseStack, armHx, 0.375f, 0.125f, 40, 16, armTexW, 12, 4, 40, 32, isHurt);
            
            // R15 Legs: width 4, height 12, depth 4
            float legHx = 0.125f; // 4/32
            // Moves the right leg 0.055 blocks toward the torso's negative right axis and the left
            // leg the same distance the other way.
            float legShift = -0.055f;
            if (rig.rightLeg != null) renderLimb(rig.rightLeg, torsoCF, legShift, consumer, camPos, poseStack, legHx, 0.375f, 0.125f, 16, 48, 4, 12, 4, 0, 48, isHurt);
            if (rig.leftLeg != null) renderLimb(rig.leftLeg, torsoCF, -legShift, consumer, camPos, poseStack, legHx, 0.375f, 0.125f, 0, 16, 4, 12, 4, 0, 32, isHurt);
        }
    }

    /**
     * shiftX is in blocks, not studs, because it is added after the stud-to-block conversion. The
     * push/pop pair keeps each limb's translation and rotation from leaking into the next limb.
     */
    private static void renderLimb(Part part, com.garroTo.roblox.math.CFrame torsoCF, float shiftX,
            VertexConsumer consumer, Vec3 camPos, PoseStack poseStack,
            float hx, float hy, float hz, int uBase, int vBase, int w, int h, int d, int uOuter, int vOuter, boolean isHurt) {
        com.garroTo.roblox.math.CFrame cf = part.getCFrame();
        poseStack.pushPose();

        // A part at cf.x = 10 studs ends up at wx = 3.6 blocks.
        double wx = cf.x * ROBLOX_STUD_TO_MC;
        double wy = cf.y * ROBLOX_STUD_TO_MC;
        double wz = cf.z * ROBLOX_STUD_TO_MC;

        // Shift the world position along the torso's right vector
        if (torsoCF != null && Math.abs(shiftX) > 0.0001f) {
            // The shift runs along the torso's first rotation column, not the limb's own axes, so
            // arms stay put relative to the body while they swing. Shifts with a magnitude of
            // 0.0001 or less are skipped.
            wx += shiftX * torsoCF.r00;
            wy += shiftX * torsoCF.r10;
            wz += shiftX * torsoCF.r20;
        }

        // camPos must be in blocks; after this the pose holds the limb's position relative to the
        // camera.
        poseStack.translate(wx - camPos.x, wy - camPos.y, wz - camPos.z);

        // JOML takes these arguments column by column, so the groups of four (r00,r10,r20),
        // (r01,r11,r21) and (r02,r12,r22) become columns. The resulting matrix therefore matches
        // the CFrame rotation entry for entry, with no translation part.
        Matrix4f rotMat = new Matrix4f(
                (float) cf.r00, (float) cf.r10, (float) cf.r20, 0f,
                (float) cf.r01, (float) cf.r11, (float) cf.r21, 0f,
                (float) cf.r02, (float) cf.r12, (float) cf.r22, 0f,
                0f, 0f, 0f, 1f
        );
        poseStack.mulPose(rotMat);

        // Captured after the rotation, so both passes below share the same placed, rotated matrix.
        Matrix4f mat = poseStack.last().pose();

        // Inner pass (no inflation)
        drawBox(consumer, mat, hx, hy, hz, uBase, vBase, w, h, d, 0.0f, isHurt);
        
        // Outer pass (inflated by 0.015f, UV offset by uOuter, vOuter)
        drawBox(consumer, mat, hx, hy, hz, uOuter, vOuter, w, h, d, 0.015f, isHurt);

        poseStack.popPose();
    }

    /**
     * u,v is the top-left of a skin-style unwrap. The row from v to v+d holds the top face, then
     * the bottom to its right. The row from v+d to v+d+h holds the -X, -Z, +X and +Z faces from
     * left to right. For the head (0,0,8,8,8) these are top 8–16, bottom 16–24, then sides 0–8,
     * 8–16, 16–24 and 24–32.
     */
    private static void drawBox(VertexConsumer consumer, Matrix4f mat,
                                 float hx, float hy, float hz,
                                 int u, int v, int w, int h, int d, float inflate, boolean isHurt) {
        // Box bounds grown outward by the inflation amount
        float minX = -hx - inflate;
        // With the outer inflate of 0.015, a head half extent of 0.25 grows to 0.265 on every
        // axis, so the overlay box wraps the base box.
        float maxX =  hx + inflate;
        float minY = -hy - inflate;
        float maxY =  hy + inflate;
        float minZ = -hz - inflate;
        float maxZ =  hz + inflate;

        // Pixel offsets are always divided by 64, so the skin is read as if it were a 64×64
        // texture whatever its real size.
        float tw = 64f;
        float th = 64f;

        // Top (+Y)
        float u0 = (u + d) / tw;
        float u1 = (u + d + w) / tw;
        float v0 = v / th;
        float v1 = (v + d) / th;
        vertex(consumer, mat, minX, maxY, maxZ, u0, v0, 0f, 1f, 0f, isHurt);
        vertex(consumer, mat, minX, maxY, minZ, u0, v1, 0f, 1f, 0f, isHurt);
        vertex(consumer, mat, maxX, maxY, minZ, u1, v1, 0f, 1f, 0f, isHurt);
        vertex(consumer, mat, maxX, maxY, maxZ, u1, v0, 0f, 1f, 0f, isHurt);

        // Bottom (-Y)
        u0 = (u + d + w) / tw;
        u1 = (u + d + 2 * w) / tw;
        v0 = v / th;
        v1 = (v + d) / th;
        vertex(consumer, mat, maxX, minY, maxZ, u0, v0, 0f, -1f, 0f, isHurt);
        vertex(consumer, mat, maxX, minY, minZ, u0, v1, 0f, -1f, 0f, isHurt);
        vertex(consumer, mat, minX, minY, minZ, u1, v1, 0f, -1f, 0f, isHurt);
        vertex(consumer, mat, minX, minY, maxZ, u1, v0, 0f, -1f, 0f, isHurt);

        // Back face (-Z)
        u0 = (u + d) / tw;
        u1 = (u + d + w) / tw;
        v0 = (v + d) / th;
        v1 = (v + d + h) / th;
        // The -Z face takes the rect at (u+d, v+d), which the class comment calls the front; U
        // runs from maxX to minX across it.
        vertex(consumer, mat, maxX, minY, minZ, u1, v1, 0f, 0f, -1f, isHurt);
        vertex(consumer, mat, minX, minY, minZ, u0, v1, 0f, 0f, -1f, isHurt);
        vertex(consumer, mat, minX, maxY, minZ, u0, v0, 0f, 0f, -1f, isHurt);
        vertex(consumer, mat, maxX, maxY, minZ, u1, v0, 0f, 0f, -1f, isHurt);

        // Front face (+Z)
        u0 = (u + 2 * d + w) / tw;
        u1 = (u + 2 * d + 2 * w) / tw;
        v0 = (v + d) / th;
        v1 = (v + d + h) / th;
        // The +Z face uses the rightmost side rect: for the head, U from 24 to 32 and V from 8 to
        // 16.
        vertex(consumer, mat, minX, minY, maxZ, u1, v1, 0f, 0f, 1f, isHurt);
        vertex(consumer, mat, maxX, minY, maxZ, u0, v1, 0f, 0f, 1f, isHurt);
        vertex(consumer, mat, maxX, maxY, maxZ, u0, v0, 0f, 0f, 1f, isHurt);
        vertex(consumer, mat, minX, maxY, maxZ, u1, v0, 0f, 0f, 1f, isHurt);

        // Right (-X)
        u0 = u / tw;
        u1 = (u + d) / tw;
        v0 = (v + d) / th;
        v1 = (v + d + h) / th;
        vertex(consumer, mat, minX, minY, maxZ, u0, v1, -1f, 0f, 0f, isHurt);
        vertex(consumer, mat, minX, minY, minZ, u1, v1, -1f, 0f, 0f, isHurt);
        vertex(consumer, mat, minX, maxY, minZ, u1, v0, -1f, 0f, 0f, isHurt);
        vertex(consumer, mat, minX, maxY, maxZ, u0, v0, -1f, 0f, 0f, isHurt);

        // Left (+X)
        u0 = (u + d + w) / tw;
        u1 = (u + 2 * d + w) / tw;
        v0 = (v + d) / th;
        v1 = (v + d + h) / th;
        vertex(consumer, mat, maxX, minY, minZ, u0, v1, 1f, 0f, 0f, isHurt);
        vertex(consumer, mat, maxX, minY, maxZ, u1, v1, 1f, 0f, 0f, isHurt);
        vertex(consumer, mat, maxX, maxY, maxZ, u1, v0, 1f, 0f, 0f, isHurt);
        vertex(consumer, mat, maxX, maxY, minZ, u0, v0, 1f, 0f, 0f, isHurt);
    }

    /**
     * A hurt tint keeps red at 255 and drops green and blue to 80, giving RGB (255,80,80); alpha
     * is always 255.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f mat,
                                float x, float y, float z, float u, float v,
                                float nx, float ny, float nz, boolean isHurt) {
        int r = 255;
        int g = isHurt ? 80 : 255;
        int b = isHurt ? 80 : 255;
        // The normal turns with the part, as the position does.
        org.joml.Vector3f n = mat.transformDirection(new org.joml.Vector3f(nx, ny, nz)).normalize();
        // addVertex with mat transforms the position. The packed light 0xF000F0 sets both block
        // and sky light to 15, so limbs are fully bright whatever the world lighting.
        consumer.addVertex(mat, x, y, z)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(n.x, n.y, n.z);
    }
}
