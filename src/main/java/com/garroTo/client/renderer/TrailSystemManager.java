/*
 * Keeps a short history of sampled attachment positions for each Trail and draws it every frame as
 * a ribbon of two-sided quads. Each call drops histories for trails no longer passed in or without
 * a parent. It then appends a sample once attachment0 has moved at least MinLength studs and
 * expires samples older than Lifetime. A transient head point is added at the current position,
 * and for each consecutive pair colour, transparency and width are sampled by normalised age.
 * Histories live in a concurrent map on the singleton; clear empties it.
 */
package com.garroTo.client.renderer;

import com.garroTo.roblox.instance.Attachment;
import com.garroTo.roblox.instance.Trail;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.RobloxAssetCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class TrailSystemManager {
    /**
     * All history state lives on this single instance; only the blank texture cache is static.
     */
    private static final TrailSystemManager INSTANCE = new TrailSystemManager();
    public static TrailSystemManager getInstance() { return INSTANCE; }

    private static ResourceLocation BLANK_WHITE_TEX = null;

    /**
     * Built on first call and cached afterwards. If anything throws while making or registering
     * the 2×2 image, the field is replaced by the white concrete block texture, so a non-null
     * location is always returned.
     */
    public static ResourceLocation getBlankWhiteTexture() {
        if (BLANK_WHITE_TEX == null) {
            try {
                BLANK_WHITE_TEX = ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/trail_blank.png");
                // The image is all opaque white, so the colour each vertex carries alone decides
                // what the trail looks like.
                com.mojang.blaze3d.platform.NativeImage img = new com.mojang.blaze3d.platform.NativeImage(com.mojang.blaze3d.platform.NativeImage.Format.RGBA, 2, 2, false);
                img.setPixelRGBA(0, 0, 0xFFFFFFFF);
                img.setPixelRGBA(0, 1, 0xFFFFFFFF);
                img.setPixelRGBA(1, 0, 0xFFFFFFFF);
                img.setPixelRGBA(1, 1, 0xFFFFFFFF);
                net.minecraft.client.Minecraft.getInstance().getTextureManager().register(BLANK_WHITE_TEX, new net.minecraft.client.renderer.texture.DynamicTexture(img));
            } catch (Throwable t) {
                BLANK_WHITE_TEX = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");
            }
        }
        return BLANK_WHITE_TEX;
    }

    /**
     * pos0 and pos1 are the world positions of attachment0 and attachment1 in studs; timestamp is
     * wall-clock milliseconds from System.currentTimeMillis.
     */
    public static final class TrailPoint {
        public final Vector3 pos0;
        public final Vector3 pos1;
        public final long timestamp;

        public TrailPoint(Vector3 pos0, Vector3 pos1, long timestamp) {
            this.pos0 = pos0;
            this.pos1 = pos1;
            this.timestamp = timestamp;
        }
    }

    private static class TrailHistory {
        final List<TrailPoint> points = new ArrayList<>();
    }

    private final Map<Trail, TrailHistory> trailHistories = new ConcurrentHashMap<>();

    public void clear() {
        trailHistories.clear();
    }

    public int getActiveTrailCount() {
        return trailHistories.size();
    }

    public void updateAndRender(List<Trail> activeTrails, float dt, Vec3 camPos, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource) {
        long now = System.currentTimeMillis();
        // Removing through keySet drops the map entries themselves; contains is a linear scan of
        // activeTrails for each tracked trail.
        trailHistories.keySet().removeIf(t -> !activeTrails.contains(t) || t.getParent() == null);

        double scale = PartWorldRenderer.ROBLOX_STUD_TO_MC;
        // One matrix is read from the top of the pose stack for all trails; positions are made
        // camera-relative by hand below, not through the pose stack.
        org.joml.Matrix4f mat = poseStack.last().pose();

        for (Trail trail : activeTrails) {
            if (trail.getParent() == null) continue;

            Attachment a0 = trail.getAttachment0();
            Attachment a1 = trail.getAttachment1();
            // A trail missing either attachment is skipped before its history is touched, so its
            // stored points neither grow nor expire on this call.
            if (a0 == null || a1 == null) continue;

            TrailHistory history = trailHistories.computeIfAbsent(trail, k -> new TrailHistory());

            Vector3 curP0 = a0.getWorldPosition();
            Vector3 curP1 = a1.getWorldPosition();

            // Append new point if moved beyond MinLength (in studs) or if history is empty
            if (trail.isEnabled()) {
                boolean add = false;
                if (history.points.isEmpty()) {
                    add = true;
                } else {
                    TrailPoint last = history.points.get(history.points.size() - 1);
                    // Only attachment0's movement is measured, in studs: with MinLength 0.1, a
                    // move of 0.05 adds no sample, while 0.12 does.
                    double dist = curP0.sub(last.pos0).magnitude();
                    if (dist >= trail.getMinLength()) {
                        add = true;
                    }
                }
                
                if (add) {
                    history.points.add(new TrailPoint(curP0, curP1, now));
                }
            }

            // Expire older points based on trail lifetime
            double maxAgeMillis = Math.max(0.05, trail.getLifetime()) * 1000.0;
            // Lifetime is floored at 0.05 s, i.e. 50 ms. With Lifetime 2 a point 2001 ms old is
            // dropped. Expiry also runs for disabled trails, so their ribbon shrinks away.
            history.points.removeIf(pt -> (now - pt.timestamp) > maxAgeMillis);

            // Build temporary render list (history points + current head connecting point)
            List<TrailPoint> renderPoints = new ArrayList<>(history.points);
            if (trail.isEnabled()) {
                // The head point goes only into this copy, never into history, so the ribbon
                // reaches the attachments between samples; it is left out when within 0.01 studs
                // of the last stored point.
                if (renderPoints.isEmpty() || curP0.sub(renderPoints.get(renderPoints.size() - 1).pos0).magnitude() > 0.01) {
                    renderPoints.add(new TrailPoint(curP0, curP1, now));
                }
            }

            // At least two points are needed for a segment; n points give n-1 quads, e.g. a
            // disabled trail with one point left draws nothing.
            if (renderPoints.size() < 2) continue;

            ResourceLocation texLoc = resolveTrailTexture(trail.getTexture());
            // A LightEmission above 0.1 selects the additive render type and halves both alphas
            // further down.
            boolean isAdditive = trail.getLightEmission() > 0.1;

            // Textured trail RenderType from the part renderer
            RenderType rt = PartWorldRenderer.getTexturedTrailRenderType(texLoc, isAdditive);
            VertexConsumer consumer = bufferSource.getBuffer(rt);

            int count = renderPoints.size();
            int packedLight = 0xF000F0; // Fully bright

            for (int i = 0; i < count - 1; i++) {
                TrailPoint ptA = renderPoints.get(i);
                TrailPoint ptB = renderPoints.get(i + 1);

                // Normalized age (0.0 at the newest point, 1.0 at the end of the lifetime)
                float vA = (float) Math.clamp((now - ptA.timestamp) / maxAgeMillis, 0.0, 1.0);
                // With Lifetime 2 s, a point 500 ms old gets 0.25 and the head point gets 0. These
                // ages also serve as the V texture coordinate, so the texture stretches over
                // lifetime rather than distance.
                float vB = (float) Math.clamp((now - ptB.timestamp) / maxAgeMillis, 0.0, 1.0);

                // Sample properties
                Color3 col0 = trail.getColor() != null ? trail.getColor().sample(vA) : Color3.WHITE;
                Color3 col1 = trail.getColor() != null ? trail.getColor().sample(vB) : Color3.WHITE;
                
                // With no transparency sequence, both ends count as fully opaque.
                float trans0 = trail.getTransparency() != null ? trail.getTransparency().sample(vA) : 0.0f;
                float trans1 = trail.getTransparency() != null ? trail.getTransparency().sample(vB) : 0.0f;
                
                // Alpha mapping (Roblox transparency: 0 = opaque, 1 = fully transparent)
                float alpha0 = Math.clamp(1.0f - trans0, 0.0f, 1.0f);
                float alpha1 = Math.clamp(1.0f - trans1, 0.0f, 1.0f);
                
                if (isAdditive) {
                    // Halve alpha for light-emitting (additive) trails
                    float factor = 0.5f;
                    alpha0 *= factor;
                    alpha1 *= factor;
                }

                // The segment is skipped only when both ends are at or below 0.005 alpha; if just
                // one end is visible, it still draws as a fade.
                if (alpha0 <= 0.005f && alpha1 <= 0.005f) continue; // Invisible gradient skip rendering

                float widthA = trail.getWidthScale() != null ? trail.getWidthScale().sample(vA) : 1.0f;
                float widthB = trail.getWidthScale() != null ? trail.getWidthScale().sample(vB) : 1.0f;

                // Compute Vertex corners with width scale applied relative to the center line
                Vector3 midA = ptA.pos0.add(ptA.pos1).mul(0.5);
                // Width scales the half-span around the midpoint. With pos0 (0,2,0), pos1 (0,0,0)
                // and width 0.5, the midpoint is (0,1,0), the half is (0,0.5,0), and the corners
                // are (0,1.5,0) and (0,0.5,0).
                Vector3 halfA = ptA.pos0.sub(midA).mul(widthA);
                Vector3 a0Pos = midA.add(halfA);
                Vector3 a1Pos = midA.sub(halfA);

                Vector3 midB = ptB.pos0.add(ptB.pos1).mul(0.5);
                Vector3 halfB = ptB.pos0.sub(midB).mul(widthB);
                Vector3 b0Pos = midB.add(halfB);
                Vector3 b1Pos = midB.sub(halfB);

                // Convert stud positions to camera-relative Minecraft coordinates
                float a0X = (float)(a0Pos.x * scale - camPos.x);
                float a0Y = (float)(a0Pos.y * scale - camPos.y);
                float a0Z = (float)(a0Pos.z * scale - camPos.z);

                // Each corner is converted to blocks and has camPos subtracted while still a
                // double; the cast to float comes after.
                float a1X = (float)(a1Pos.x * scale - camPos.x);
                float a1Y = (float)(a1Pos.y * scale - camPos.y);
                float a1Z = (float)(a1Pos.z * scale - camPos.z);

                float b0X = (float)(b0Pos.x * scale - camPos.x);
                float b0Y = (float)(b0Pos.y * scale - camPos.y);
                float b0Z = (float)(b0Pos.z * scale - camPos.z);

                float b1X = (float)(b1Pos.x * scale - camPos.x);
                float b1Y = (float)(b1Pos.y * scale - camPos.y);
                float b1Z = (float)(b1Pos.z * scale - camPos.z);

                // Draw the quad twice, once per winding, so it is visible from both sides
                // 1. Top face (Winding: 0 -> 1 -> 2 -> 3)
                consumer.addVertex(mat, a0X, a0Y, a0Z).setColor(col0.r, col0.g, col0.b, alpha0).setUv(0.0f, vA).setOverlay(0).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
                // U is 0 along the attachment0 edge and 1 along the attachment1 edge; the normals
                // here and in the reversed copy are fixed at ±Y, not taken from the quad's facing.
                consumer.addVertex(mat, a1X, a1Y, a1Z).setColor(col0.r, col0.g, col0.b, alpha0).setUv(1.0f, vA).setOverlay(0).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
                consumer.addVertex(mat, b1X, b1Y, b1Z).setColor(col1.r, col1.g, col1.b, alpha1).setUv(1.0f, vB).setOverlay(0).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
                consumer.addVertex(mat, b0X, b0Y, b0Z).setColor(col1.r, col1.g, col1.b, alpha1).setUv(0.0f, vB).setOverlay(0).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);

                // 2. Bottom face (Reverse winding: 3 -> 2 -> 1 -> 0)
                consumer.addVertex(mat, b0X, b0Y, b0Z).setColor(col1.r, col1.g, col1.b, alpha1).setUv(0.0f, vB).setOverlay(0).setLight(packedLight).setNormal(0.0f, -1.0f, 0.0f);
                consumer.addVertex(mat, b1X, b1Y, b1Z).setColor(col1.r, col1.g, col1.b, alpha1).setUv(1.0f, vB).setOverlay(0).setLight(packedLight).setNormal(0.0f, -1.0f, 0.0f);
                consumer.addVertex(mat, a1X, a1Y, a1Z).setColor(col0.r, col0.g, col0.b, alpha0).setUv(1.0f, vA).setOverlay(0).setLight(packedLight).setNormal(0.0f, -1.0f, 0.0f);
                consumer.addVertex(mat, a0X, a0Y, a0Z).setColor(col0.r, col0.g, col0.b, alpha0).setUv(0.0f, vA).setOverlay(0).setLight(packedLight).setNormal(0.0f, -1.0f, 0.0f);
            }
        }
    }

    private static ResourceLocation resolveTrailTexture(String textureStr) {
        // A null or empty texture string falls straight back to the blank white texture. So do an
        // asset id that is not positive and a cache lookup that returns null.
        if (textureStr == null || textureStr.isEmpty()) return getBlankWhiteTexture();
        long assetId = RobloxAssetCache.parseAssetId(textureStr);
        if (assetId > 0) {
            ResourceLocation loc = RobloxAssetCache.getInstance().getTexture(assetId);
            if (loc != null) return loc;
        }
        return getBlankWhiteTexture();
    }
}
