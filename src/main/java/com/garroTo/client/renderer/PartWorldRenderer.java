/*
 * Draws the client's Roblox-style scene into the Minecraft world once per frame, after entities
 * are rendered. onRenderLevelStage gathers parts, billboard GUIs, particle emitters and trails
 * from every known DataModel and from dummy characters. It then draws skinned R6 rigs for players
 * and tagged mobs, plain and mesh parts, replicated parts and billboards of remote players, and
 * finally hands trails and particles to their managers. Geometry is converted from studs to blocks
 * with ROBLOX_STUD_TO_MC and placed relative to the camera. It is written into the shared buffer
 * source using the custom render types declared here, and every one of those types is flushed at
 * the end of the frame. partStyle and activeDataModel are static state read on every frame.
 */
package com.garroTo.client.renderer;

import com.garroTo.client.ClientEvents;
import com.garroTo.client.ScriptExecutionManager;
import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.dummy.DummyManager;
import com.garroTo.client.gui.RobloxFontRegistry;
import com.garroTo.client.replication.FDReplicationManager;
import com.garroTo.network.replication.ReplicationData;
import com.garroTo.roblox.instance.Attachment;
import com.garroTo.roblox.instance.BillboardGui;
import com.garroTo.roblox.instance.Effects;
import com.garroTo.roblox.instance.ImageLabel;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.MinecraftMobModel;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.instance.SpecialMesh;
import com.garroTo.roblox.instance.TextLabel;
import com.garroTo.roblox.instance.Trail;
import com.garroTo.roblox.instance.WeldSolver;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.DataModel;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renderer for parts in the 3D world, including billboard GUIs.
 */
public class PartWorldRenderer {

    /**
     * Every stud-space position and size is multiplied by this factor. A 4×1×2 part becomes
     * 1.44×0.36×0.72 blocks.
     */
    public static final double ROBLOX_STUD_TO_MC = 0.36;

    /**
     * Selects how primitive shapes are built: SMOOTH uses triangle meshes and a sloped wedge,
     * VOXEL approximates spheres, cylinders and wedges with stacked axis-aligned boxes;
     * displayName holds the label text for each choice.
     */
    public enum PartStyle {
        SMOOTH("Smooth"),
        VOXEL("Voxel");
        public final String displayName;
        PartStyle(String d) { this.displayName = d; }
    }
    /**
     * Global shape style read by isVoxelMode inside renderShapeGeometry on every draw, so changing
     * it takes effect on the next frame for local and replicated parts alike.
     */
    private static PartStyle partStyle = PartStyle.SMOOTH;
    public static PartStyle getPartStyle() { return partStyle; }
    /**
     * A null argument resets the style to SMOOTH instead of storing null, so isVoxelMode never has
     * to handle a missing style.
     */
    public static void setPartStyle(PartStyle style) { partStyle = (style != null) ? style : PartStyle.SMOOTH; }
    public static boolean isVoxelMode() { return partStyle == PartStyle.VOXEL; }

    /**
     * Opaque quad type for cuboids, voxel shapes and the smooth wedge: position and color only, no
     * texture, depth tested with LEQUAL and depth written, with culling off so faces show whatever
     * the vertex winding.
     */
    public static final RenderType ROBLOX_REGULAR_SOLID = RenderType.create("roblox_regular_solid",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
            .createCompositeState(false));

    /**
     * Translucent counterpart of the quad type: blended, sorted on upload and writing color only,
     * so see-through parts do not block what lies behind them in the depth buffer.
     */
    public static final RenderType ROBLOX_REGULAR_TRANSLUCENT = RenderType.create("roblox_regular_translucent",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(true));

    /**
     * Same states as the opaque quad type but in TRIANGLES mode, used for mesh geometry (custom
     * meshes, smooth spheres and cylinders) whose vertices arrive three per triangle.
     */
    public static final RenderType ROBLOX_MESH_SOLID = RenderType.create("roblox_mesh_solid",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 256, false, false,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
            .createCompositeState(false));

    /**
     * Triangle-mode translucent type, chosen by renderMeshTriangles when a part's alpha is below
     * 0.99 and no texture is applied.
     */
    public static final RenderType ROBLOX_MESH_TRANSLUCENT = RenderType.create("roblox_mesh_translucent",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 256, false, true,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(true));

    /**
     * Additive quad type for the second, glowing pass over Neon cuboids and wedges; additive
     * blending only brightens what is already drawn, and depth is not written.
     */
    public static final RenderType ROBLOX_NEON_GLOW = RenderType.create("roblox_neon_glow",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(true));

    /**
     * Additive triangle-mode type that the Neon redirect in renderPart uses when the first pass
     * asked for either mesh type.
     */
    public static final RenderType ROBLOX_MESH_NEON_GLOW = RenderType.create("roblox_mesh_neon_glow",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 256, false, true,
            RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(true));

    /**
     * Shared cache of textured render types for meshes, trails and the neon glow sprite, keyed by
     * texture plus mode; a ConcurrentHashMap so computeIfAbsent builds each type at most once per
     * key, and onRenderLevelStage flushes every cached entry each frame.
     */
    private static final java.util.Map<String, RenderType> TEXTURED_RENDER_TYPE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns a triangle-mode type that samples the given texture with vertex color and lightmap;
     * translucent selects blended, sorted, color-only writing, otherwise the type is opaque and
     * writes depth.
     */
    public static RenderType getTexturedMeshRenderType(net.minecraft.resources.ResourceLocation tex, boolean translucent) {
        // The key pairs the texture with the mode, so one texture can have a solid and a
        // translucent entry side by side.
        String key = tex.toString() + "_" + (translucent ? "translucent" : "solid");
        return TEXTURED_RENDER_TYPE_CACHE.computeIfAbsent(key, k ->
            RenderType.create("roblox_textured_mesh_" + (translucent ? "translucent" : "solid"),
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.TRIANGLES, 256, false, translucent,
                RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                    .setTransparencyState(translucent ? RenderStateShard.TRANSLUCENT_TRANSPARENCY : RenderStateShard.NO_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(translucent ? RenderStateShard.COLOR_WRITE : RenderStateShard.COLOR_DEPTH_WRITE)
                    .createCompositeState(translucent)));
    }

    /**
     * Returns a quad-mode textured type for trails, always blended and color-only, with additive
     * choosing additive blending over normal translucency.
     */
    public static RenderType getTexturedTrailRenderType(net.minecraft.resources.ResourceLocation tex, boolean additive) {
        // The "trail_" prefix keeps trail entries apart from mesh entries for the same texture in
        // the shared cache, since the two differ in vertex mode.
        String key = "trail_" + tex.toString() + "_" + (additive ? "additive" : "translucent");
        return TEXTURED_RENDER_TYPE_CACHE.computeIfAbsent(key, k ->
            RenderType.create("roblox_textured_trail_" + (additive ? "additive" : "translucent"),
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                    .setTransparencyState(additive ? RenderStateShard.ADDITIVE_TRANSPARENCY : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(true)));
    }

    /**
     * DataModel set from outside; it is drawn in addition to those ScriptExecutionManager reports,
     * and is added only when not already among them.
     */
    private static DataModel activeDataModel;

    public static void setActiveDataModel(DataModel dm) {
        activeDataModel = dm;
    }

    public static DataModel getActiveDataModel() {
        return activeDataModel;
    }

    /**
     * Per-frame entry point; it acts only at the AFTER_ENTITIES stage so Roblox geometry is depth
     * tested against the world and entities already drawn.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage of the level render returns here, so the body runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        // A copy is taken so adding the active and fallback models below does not touch the list
        // the manager owns; contains keeps each model in it once.
        List<DataModel> dataModels = new ArrayList<>(ScriptExecutionManager.getAllDataModels());
        if (activeDataModel != null && !dataModels.contains(activeDataModel)) {
            dataModels.add(activeDataModel);
        }

        // The idle fallback model from the workspace explorer is drawn too, again only if not
        // already listed.
        DataModel fallbackDm = com.garroTo.client.gui.WorkspaceExplorerView.getIdleFallbackDm();
        if (fallbackDm != null && !dataModels.contains(fallbackDm)) {
            dataModels.add(fallbackDm);
        }

        boolean hasDummies = !DummyManager.getAllDummies().isEmpty();
        boolean hasLocalData = !dataModels.isEmpty() || hasDummies;
        boolean hasRemoteData = !FDReplicationManager.getAllRemoteStates().isEmpty();
        // With no local models, no dummies and no remote replication state there is nothing to
        // draw, so the frame is skipped before any buffer or pose work.
        if (!hasLocalData && !hasRemoteData) return;

        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        List<Part> parts = new ArrayList<>();
        List<BillboardGui> guis = new ArrayList<>();
        List<Effects.ParticleEmitter> emitters = new ArrayList<>();
        List<Trail> trails = new ArrayList<>();
        // Shared across every collectRenderables call this frame, so an instance reachable from
        // two models, or from both Workspace and Players, is collected once.
        java.util.Set<Instance> visited = new java.util.HashSet<>();
        for (DataModel dm : dataModels) {
            if (dm == null) continue;
            collectRenderables(dm.getWorkspace(), parts, guis, emitters, trails, visited);
            // Players is walked as well as Workspace, so parts and GUIs parented under player
            // objects are gathered too.
            if (dm.getPlayers() != null) {
                collectRenderables(dm.getPlayers(), parts, guis, emitters, trails, visited);
            }
        }

        // Collect renderables of R6 dummy characters
        for (DummyManager.Dummy dummy : DummyManager.getAllDummies()) {
            // Dummy characters are collected here so their accessories, GUIs and effects are
            // gathered; their body parts are later filtered out by isAnyRigLimb.
            if (dummy.rig != null && dummy.rig.character != null) {
                collectRenderables(dummy.rig.character, parts, guis, emitters, trails, visited);
            }
        }

        // Render player rigs
        R6Rig localRig = RigSyncManager.getLocalRig();
        
        // Skinned rigs are drawn only when RigSyncManager enables pure R6 rendering and a level is
        // loaded.
        if (RigSyncManager.isRenderPureR6() && mc.level != null) {
            for (Player p : mc.level.players()) {
                // Rig lookup falls back in order: the rig registered under the player's UUID, then
                // a remote replication state whose playerName matches the profile name
                // case-insensitively, then the local rig if this player is the local player.
                R6Rig rig = RigSyncManager.getRig(p.getUUID());
                if (rig == null) {
                    for (var rs : FDReplicationManager.getAllRemoteStates()) {
                        if (rs.playerName != null && rs.playerName.equalsIgnoreCase(p.getGameProfile().getName())) {
                            rig = rs.rig;
                            break;
                        }
                    }
                }
                // The local player is matched by UUID or by case-insensitive profile name, so the
                // local rig is still found when either one differs.
                if (rig == null && mc.player != null && (p.getUUID().equals(mc.player.getUUID()) || p.getGameProfile().getName().equalsIgnoreCase(mc.player.getGameProfile().getName()))) {
                    rig = RigSyncManager.getLocalRig();
                }
                
                if (rig != null) {
                    String playerName = p.getGameProfile().getName();
                    net.minecraft.resources.ResourceLocation defSkin;
                    boolean isSlim = false;
                    // Client players carry their own resolved skin and model; any other Player
                    // falls back to the skin manager's insecure lookup by game profile.
                    if (p instanceof net.minecraft.client.player.AbstractClientPlayer acp) {
                        defSkin = acp.getSkin().texture();
                        isSlim = acp.getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM;
                    } else {
                        net.minecraft.client.resources.PlayerSkin insecureSkin = net.minecraft.client.Minecraft.getInstance().getSkinManager().getInsecureSkin(p.getGameProfile());
                        defSkin = insecureSkin.texture();
                        isSlim = insecureSkin.model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM;
                    }
                    
                    // DevSkinLoader may replace both the texture and the slim flag by player name,
                    // falling back to the values just resolved.
                    net.minecraft.resources.ResourceLocation skin = DevSkinLoader.getSkin(playerName, defSkin);
                    isSlim = DevSkinLoader.isSlim(playerName, isSlim);
                    
                    R6SkinRenderer.render(rig, skin, isSlim, camPos, poseStack, bufferSource);
                    // Flushes the entityCutoutNoCull batch for this skin right after the rig, so
                    // each player's skin batch is drawn before the next player is processed.
                    bufferSource.endBatch(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(skin));
                }
            }
        }

        // Render Minecraft entity dummies
        for (MinecraftMobModel mob : ClientEvents.getSyncedMobs().values()) {
            net.minecraft.world.entity.LivingEntity entity = mob.getEntity();
            if (entity == null) continue;

            // A synced mob counts as a dummy if it has the RobloxDummy tag or a custom name
            // containing "dummy" in any case; "Training Dummy" qualifies, an untagged unnamed
            // zombie does not.
            boolean isDummy = entity.getTags().contains("RobloxDummy");
            if (!isDummy && entity.getCustomName() != null) {
                isDummy = entity.getCustomName().getString().toLowerCase().contains("dummy");
            }

            if (isDummy) {
                String dName = entity.getCustomName() != null ? entity.getCustomName().getString() : "Dummy";
                com.garroTo.client.animation.R6Rig rig = DummyManager.getOrCreateDummyRig(entity.getUUID(), dName);
                if (rig != null) {
                    // Place the dummy rig at the entity's position and facing
                    double scale = ROBLOX_STUD_TO_MC;
                    // Block coordinates are divided by the stud factor to get studs: an entity at
                    // y = 64 gives 64 / 0.36 ≈ 177.78 studs, plus 3 gives ≈ 180.78 for the torso
                    // centre.
                    double rx = entity.getX() / scale;
                    double ry = entity.getY() / scale + 3.0; // 3.0 studs center of torso height
                    double rz = entity.getZ() / scale;
                    // Minecraft yaw is negated and turned by 180 degrees before becoming a
                    // rotation about Y; a yaw of 0 gives 180°, or π radians.
                    double rad = Math.toRadians(-entity.getYRot() + 180.0);
                    com.garroTo.roblox.math.CFrame baseCF =
                        new com.garroTo.roblox.math.CFrame(rx, ry, rz).mul(com.garroTo.roblox.math.CFrame.angles(0, rad, 0));

                    rig.humanoidRootPart.setCFrame(baseCF);
                    rig.torso.setCFrame(baseCF);

                    // Run after both the root and torso CFrames are set, so the weld solve starts
                    // from this frame's placement.
                    WeldSolver.solve(rig.character);

                    net.minecraft.resources.ResourceLocation dummySkin = DummyManager.getDummySkin();
                    // Without a skin from DummyManager, the DevSkinLoader entry for the dummy's
                    // name is used, with the wide Steve texture as its default.
                    if (dummySkin == null) {
                        dummySkin = DevSkinLoader.getSkin(dName, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));
                    }
                    R6SkinRenderer.render(rig, dummySkin, false, camPos, poseStack, bufferSource);
                    bufferSource.endBatch(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(dummySkin));
                }
            }
        }

        if (!parts.isEmpty()) {
            for (Part part : parts) {
                if (part.getParent() == null) continue;
                // Rig body parts were collected with their characters but are skipped here, so the
                // plain box pass does not draw over the skinned rigs already rendered above.
                if (isAnyRigLimb(part)) continue;
                if (part.getTransparency() >= 1.0) continue;
                renderPart(part, camPos, poseStack, bufferSource);
            }
        }

        // ── Replicated parts of remote players ────────────────────
        for (var remoteState : FDReplicationManager.getAllRemoteStates()) {
            // Skip our own state (we already render it locally)
            if (mc.player != null && remoteState.playerId.equals(mc.player.getUUID())) {
                continue;
            }
            // Each remote part list is locked while it is walked, so other code that synchronizes
            // on the same list cannot change it during the loop.
            synchronized (remoteState.parts) {
                for (ReplicationData.SyncedPartData pd : remoteState.parts) {
                    renderSyncedPart(pd, camPos, poseStack, bufferSource);
                }
            }
        }

        // Local billboards are drawn after all part geometry has been queued.
        for (BillboardGui gui : guis) {
            renderBillboardGui(gui, camPos, poseStack, bufferSource, camera, mc, localRig);
        }

        // ── Replicated billboards of remote players ─────────────────
        for (var remoteState : FDReplicationManager.getAllRemoteStates()) {
            if (mc.player != null && remoteState.playerId.equals(mc.player.getUUID())) {
                continue;
            }
            // Remote billboards are iterated under the list's own lock, and the local player's
            // state is skipped as for parts.
            synchronized (remoteState.billboards) {
                for (ReplicationData.SyncedBillboardData bd : remoteState.billboards) {
                    renderSyncedBillboard(bd, camPos, poseStack, bufferSource, camera, mc);
                }
            }
        }

        // Frame time in seconds from game-time ticks (one tick gives 0.05 s); zero, negative or
        // values above 0.1 s are replaced by 0.016 s, so three ticks (0.15 s) simulates as 0.016
        // s.
        float dt = mc.getTimer().getGameTimeDeltaTicks() / 20.0f;
        if (dt <= 0 || dt > 0.1f) dt = 0.016f;
        TrailSystemManager.getInstance().updateAndRender(trails, dt, camPos, poseStack, bufferSource);
        ParticleSystemManager.getInstance().updateAndRender(emitters, dt, camPos, poseStack, bufferSource, camera);

        // Flushes the custom types and every cached textured type explicitly, then endBatch()
        // flushes whatever else is pending, such as entity and text types.
        bufferSource.endBatch(ROBLOX_REGULAR_SOLID);
        bufferSource.endBatch(ROBLOX_REGULAR_TRANSLUCENT);
        bufferSource.endBatch(ROBLOX_MESH_SOLID);
        bufferSource.endBatch(ROBLOX_MESH_TRANSLUCENT);
        bufferSource.endBatch(ROBLOX_NEON_GLOW);
        bufferSource.endBatch(ROBLOX_MESH_NEON_GLOW);
        for (RenderType rt : TEXTURED_RENDER_TYPE_CACHE.values()) {
            bufferSource.endBatch(rt);
        }

        bufferSource.endBatch();
    }

    /**
     * True when the part is a body part of any dummy, of the local rig or of any rig
     * RigSyncManager lists; parts of several rigs are checked by reference, not by name.
     */
    public static boolean isAnyRigLimb(Part part) {
        if (part == null) return false;
        // Check the dummy rigs
        if (DummyManager.isAnyDummyLimb(part)) return true;
        // Check the local player's rig
        com.garroTo.client.animation.R6Rig localRig = RigSyncManager.getLocalRig();
        if (isRigLimb(localRig, part)) return true;
        // Check all registered remote rigs
        for (com.garroTo.client.animation.R6Rig r : RigSyncManager.getAllRigs()) {
            if (isRigLimb(r, part)) return true;
        }
        return false;
    }

    /**
     * Identity comparison against the seven fixed body-part fields of one rig; a part with the
     * same name in another model does not match.
     */
    private static boolean isRigLimb(com.garroTo.client.animation.R6Rig rig, Part part) {
        if (rig == null || part == null) return false;
        return part == rig.humanoidRootPart
                || part == rig.torso
                || part == rig.head
                || part == rig.rightArm
                || part == rig.leftArm
                || part == rig.rightLeg
                || part == rig.leftLeg;
    }

    /**
     * Depth-first walk of root's descendants, sorting each instance into the matching list; root
     * itself is never added, only its descendants.
     */
    private static void collectRenderables(Instance root, List<Part> parts, List<BillboardGui> guis, List<Effects.ParticleEmitter> emitters, List<Trail> trails, java.util.Set<Instance> visited) {
        if (root == null) return;
        for (Instance child : root.getChildren()) {
            // A descendant already seen this frame is skipped along with its whole subtree, so
            // shared or repeated subtrees are not listed twice.
            if (!visited.add(child)) continue;
            if (child instanceof Part p) {
                // Parts named Terrain, or whose class name is Terrain, in any case, are left out.
                if (!"Terrain".equalsIgnoreCase(p.getName()) && !"Terrain".equalsIgnoreCase(p.getClassName())) {
                    parts.add(p);
                }
            } else if (child instanceof BillboardGui bg) {
                guis.add(bg);
            } else if (child instanceof Effects.ParticleEmitter pe) {
                emitters.add(pe);
            } else if (child instanceof Trail tr) {
                trails.add(tr);
            }
            // Recursion runs for every child whatever its type, so parts nested under parts and
            // GUIs nested under models are still found.
            collectRenderables(child, parts, guis, emitters, trails, visited);
        }
    }

    /**
     * Builds one part's transform (camera-relative translation, then CFrame rotation) and emits
     * either its custom mesh or a primitive shape, plus the Neon glow pass and sprite when the
     * material is Neon.
     */
    private static void renderPart(Part part, Vec3 camPos, PoseStack poseStack, MultiBufferSource bufferSource) {
        if (part.getTransparency() >= 1.0) return;
        if ("Terrain".equalsIgnoreCase(part.getName()) || "Terrain".equalsIgnoreCase(part.getClassName())) return;

        com.garroTo.roblox.math.CFrame cf = part.getCFrame();
        Vector3 size = part.getSize();
        // A SpecialMesh scale multiplies the part size per axis; size 4×1×2 with scale 0.5×2×1
        // becomes 2×2×2 studs for the primitive's half extents.
        SpecialMesh mesh = part.findFirstChildOfClass(SpecialMesh.class);
        if (mesh != null && mesh.getScale() != null) {
            size = new Vector3(size.x * mesh.getScale().x, size.y * mesh.getScale().y, size.z * mesh.getScale().z);
        }

        Color3 col = part.getColor();
        // Transparency 0.25 gives alpha 0.75, stored below as 191 after truncation; values outside
        // 0..1 are clamped first.
        float alpha = (float) Math.clamp(1.0 - part.getTransparency(), 0.0, 1.0);

        poseStack.pushPose();
        double wx = cf.x * ROBLOX_STUD_TO_MC;
        double wy = cf.y * ROBLOX_STUD_TO_MC;
        double wz = cf.z * ROBLOX_STUD_TO_MC;
        // Positions are made camera-relative before they reach the pose stack, keeping the
        // translation small for float precision: a part at x = 100 studs is at 36 blocks, minus
        // the camera x.
        poseStack.translate(wx - camPos.x, wy - camPos.y, wz - camPos.z);

        // JOML's sixteen-argument set takes columns first, so passing r00, r10, r20 first gives a
        // matrix whose row i, column j holds the CFrame's rij; if all five checked entries are
        // near zero the identity from the constructor is kept.
        Matrix4f rotMat = new Matrix4f();
        if (Math.abs(cf.r00) > 0.0001 || Math.abs(cf.r11) > 0.0001 || Math.abs(cf.r22) > 0.0001 || Math.abs(cf.r01) > 0.0001 || Math.abs(cf.r10) > 0.0001) {
            rotMat.set(
                    (float)cf.r00, (float)cf.r10, (float)cf.r20, 0,
                    (float)cf.r01, (float)cf.r11, (float)cf.r21, 0,
                    (float)cf.r02, (float)cf.r12, (float)cf.r22, 0,
                    0, 0, 0, 1
            );
        }
        poseStack.mulPose(rotMat);

        // Half extents in blocks: a 4-stud width gives 4 × 0.36 / 2 = 0.72, so the box spans
        // −0.72..0.72.
        float hx = (float)(size.x * ROBLOX_STUD_TO_MC) / 2.0f;
        float hy = (float)(size.y * ROBLOX_STUD_TO_MC) / 2.0f;
        float hz = (float)(size.z * ROBLOX_STUD_TO_MC) / 2.0f;

        // Color channels are truncated to 0..255: 0.5 becomes 127 and 1.0 becomes 255.
        int r = (int)(col.r * 255.0f);
        int g = (int)(col.g * 255.0f);
        int b = (int)(col.b * 255.0f);
        int a = (int)(alpha * 255.0f);

        // Missing mesh type, shape or class become empty strings so renderShapeGeometry can test
        // them with contains without null checks.
        String mType = (mesh != null && mesh.getMeshType() != null) ? mesh.getMeshType() : "";
        String pShape = (part.getShape() != null) ? part.getShape() : "";
        String pClass = (part.getClassName() != null) ? part.getClassName() : "";

        // A Neon part draws its geometry a second time into the additive glow types (meshes into
        // the triangle one), then a glow sprite.
        MultiBufferSource glow = !"Neon".equalsIgnoreCase(part.getMaterial()) ? null : type -> bufferSource.getBuffer(
                type == ROBLOX_MESH_SOLID || type == ROBLOX_MESH_TRANSLUCENT ? ROBLOX_MESH_NEON_GLOW : ROBLOX_NEON_GLOW);

        // A non-blank MeshId is looked up in the mesh cache; a null result falls through to
        // primitive shape geometry instead.
        com.garroTo.client.renderer.mesh.RobloxMesh customMesh = null;
        if (mesh != null && mesh.getMeshId() != null && !mesh.getMeshId().trim().isEmpty()) {
            customMesh = com.garroTo.client.renderer.mesh.RobloxMeshCache.getInstance().getMesh(mesh.getMeshId());
        }

        if (customMesh != null) {
            net.minecraft.resources.ResourceLocation texLoc = null;
            // A TextureId is used only when it parses to a positive asset id and the asset cache
            // returns a texture; otherwise the mesh is drawn untextured in the part's color.
            if (mesh.getTextureId() != null && !mesh.getTextureId().trim().isEmpty()) {
                long texId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(mesh.getTextureId());
                if (texId > 0) {
                    texLoc = com.garroTo.roblox.services.RobloxAssetCache.getInstance().getTexture(texId);
                }
            }

            Vector3 mScale = mesh.getScale() != null ? mesh.getScale() : new Vector3(1, 1, 1);
            Vector3 mOffset = mesh.getOffset() != null ? mesh.getOffset() : Vector3.ZERO;
            // The mesh offset is applied after the rotation, so it moves along the part's own
            // axes; offsets under 0.001 studs are ignored.
            if (mOffset.magnitude() > 0.001) {
                poseStack.translate(mOffset.x * ROBLOX_STUD_TO_MC, mOffset.y * ROBLOX_STUD_TO_MC, mOffset.z * ROBLOX_STUD_TO_MC);
            }

            // Custom mesh vertices are scaled by the full size times mesh scale, unlike
            // primitives, which receive half extents: a 2-stud axis with scale 1 multiplies vertex
            // coordinates by 0.72.
            float msx = (float)(mScale.x * part.getSize().x * ROBLOX_STUD_TO_MC);
            float msy = (float)(mScale.y * part.getSize().y * ROBLOX_STUD_TO_MC);
            float msz = (float)(mScale.z * part.getSize().z * ROBLOX_STUD_TO_MC);
            renderMeshTriangles(customMesh, poseStack.last().pose(), bufferSource, texLoc, msx, msy, msz, r, g, b, a, alpha);
            // The glow pass replays the mesh untextured, so its requests for mesh types are
            // redirected to the additive triangle glow type.
            if (glow != null) renderMeshTriangles(customMesh, poseStack.last().pose(), glow, null, msx, msy, msz, r, g, b, a, alpha);
        } else {
            renderShapeGeometry(poseStack.last().pose(), bufferSource, mType, pShape, pClass, hx, hy, hz, r, g, b, a, alpha);
            if (glow != null) renderShapeGeometry(poseStack.last().pose(), glow, mType, pShape, pClass, hx, hy, hz, r, g, b, a, alpha);
        }

        poseStack.popPose();
        // The sprite is drawn after popPose because it builds its own transform from the camera,
        // and it uses the unscaled part size.
        if (glow != null) renderNeonGlowSprite(new Vector3(cf.x, cf.y, cf.z), part.getSize(), col, alpha, poseStack, bufferSource, Minecraft.getInstance().gameRenderer.getMainCamera());
    }

    /**
     * Five stacked boxes approximate a ball: a full-width slab across the middle half of the
     * height, then slabs at 0.85 and 0.6 of the width above and below it; with hx = 1 the widths
     * are 2, 1.7 and 1.2.
     */
    private static void renderVoxelSphere(VertexConsumer consumer, Matrix4f mat, float hx, float hy, float hz, int r, int g, int b, int a) {
        renderCuboid(consumer, mat, -hx, -hy * 0.25f, -hz, hx, hy * 0.25f, hz, r, g, b, a);
        renderCuboid(consumer, mat, -hx * 0.85f, hy * 0.25f, -hz * 0.85f, hx * 0.85f, hy * 0.65f, hz * 0.85f, r, g, b, a);
        renderCuboid(consumer, mat, -hx * 0.85f, -hy * 0.65f, -hz * 0.85f, hx * 0.85f, -hy * 0.25f, hz * 0.85f, r, g, b, a);
        renderCuboid(consumer, mat, -hx * 0.6f, hy * 0.65f, -hz * 0.6f, hx * 0.6f, hy, hz * 0.6f, r, g, b, a);
        renderCuboid(consumer, mat, -hx * 0.6f, -hy, -hz * 0.6f, hx * 0.6f, -hy * 0.65f, hz * 0.6f, r, g, b, a);
    }

    /**
     * Two crossed boxes, each narrowed to 0.75 on one of the two cross-section axes, give a
     * plus-shaped cross section; with yAxis the long axis is Y, otherwise X.
     */
    private static void renderVoxelCylinder(VertexConsumer consumer, Matrix4f mat, float hx, float hy, float hz, boolean yAxis, int r, int g, int b, int a) {
        if (yAxis) {
            renderCuboid(consumer, mat, -hx * 0.75f, -hy, -hz, hx * 0.75f, hy, hz, r, g, b, a);
            renderCuboid(consumer, mat, -hx, -hy, -hz * 0.75f, hx, hy, hz * 0.75f, r, g, b, a);
        } else {
            renderCuboid(consumer, mat, -hx, -hy * 0.75f, -hz, hx, hy * 0.75f, hz, r, g, b, a);
            renderCuboid(consumer, mat, -hx, -hy, -hz * 0.75f, hx, hy, hz * 0.75f, r, g, b, a);
        }
    }

    /**
     * Four boxes step upward along +Z: with hy = hz = 1 the first covers z −1..−0.5 up to y −0.5
     * and the last covers z 0.5..1 up to y 1, so the high side is at +Z like the smooth wedge.
     */
    private static void renderVoxelWedge(VertexConsumer consumer, Matrix4f mat, float hx, float hy, float hz, int r, int g, int b, int a) {
        int steps = 4;
        for (int k = 0; k < steps; k++) {
            float zMin = -hz + (2.0f * hz * k / steps);
            float zMax = -hz + (2.0f * hz * (k + 1) / steps);
            float yMax = -hy + (2.0f * hy * (k + 1) / steps);
            renderCuboid(consumer, mat, -hx, -hy, zMin, hx, yMax, zMax, r, g, b, a);
        }
    }

    // ── Billboard GUI Rendering ──────────────────────────────────────────

    private static void renderBillboardGui(BillboardGui bg, Vec3 camPos, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Camera camera, Minecraft mc, R6Rig localRig) {
        // Resolves an anchor point from the adornee or parent, falls back to above the local
        // player, faces the quad to the camera, then draws image labels and text labels inside the
        // GUI's box; disabled GUIs or ones without labels draw nothing.
        if (!bg.isEnabled()) return;
        
        // Find descendant TextLabels and ImageLabels
        List<TextLabel> labels = new ArrayList<>();
        List<ImageLabel> imageLabels = new ArrayList<>();
        collectGuiElements(bg, labels, imageLabels);
        // Labels are gathered from the whole subtree, so labels inside frames or nested labels are
        // drawn as well.
        if (labels.isEmpty() && imageLabels.isEmpty()) return;

        // Without an explicit Adornee the parent instance is used, which is usually the part or
        // model the GUI sits under.
        Instance adornee = bg.getAdornee() != null ? bg.getAdornee() : bg.getParent();
        double wx = 0, wy = 0, wz = 0;
        boolean hasPos = false;

        if (adornee instanceof Part p) {
            com.garroTo.roblox.math.CFrame cf = p.getCFrame();
            if (cf != null) {
                wx = cf.x * ROBLOX_STUD_TO_MC;
                wy = cf.y * ROBLOX_STUD_TO_MC;
                wz = cf.z * ROBLOX_STUD_TO_MC;
                hasPos = true;
            }
        } else if (adornee instanceof Attachment att) {
            Vector3 wpos = att.getWorldPosition();
            if (wpos != null) {
                wx = wpos.x * ROBLOX_STUD_TO_MC;
                wy = wpos.y * ROBLOX_STUD_TO_MC;
                wz = wpos.z * ROBLOX_STUD_TO_MC;
                hasPos = true;
            }
        } else if (adornee instanceof Model m) {
            // For a model, a child named Head wins over the primary part; a model with neither
            // leaves hasPos false.
            Instance head = m.findFirstChild("Head");
            if (head instanceof Part hp && hp.getCFrame() != null) {
                wx = hp.getCFrame().x * ROBLOX_STUD_TO_MC;
                wy = hp.getCFrame().y * ROBLOX_STUD_TO_MC;
                wz = hp.getCFrame().z * ROBLOX_STUD_TO_MC;
                hasPos = true;
            } else if (m.getPrimaryPart() instanceof Part pp && pp.getCFrame() != null) {
                wx = pp.getCFrame().x * ROBLOX_STUD_TO_MC;
                wy = pp.getCFrame().y * ROBLOX_STUD_TO_MC;
                wz = pp.getCFrame().z * ROBLOX_STUD_TO_MC;
                hasPos = true;
            }
        }

        // With no resolvable position the GUI floats 0.3 blocks above the local player's eyes,
        // interpolated with the partial tick so it moves smoothly between ticks.
        if (!hasPos) {
            if (mc.player == null) return;
            float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
            wx = net.minecraft.util.Mth.lerp(pt, mc.player.xo, mc.player.getX());
            wy = net.minecraft.util.Mth.lerp(pt, mc.player.yo, mc.player.getY()) + mc.player.getEyeHeight() + 0.3;
            wz = net.minecraft.util.Mth.lerp(pt, mc.player.zo, mc.player.getZ());
        }

        // World-space offsets are summed and added before the camera rotation, so they stay
        // aligned with the world axes.
        Vector3 wsOffset = bg.getStudsOffsetWorldSpace();
        Vector3 extWs = bg.getExtentsOffsetWorldSpace();
        double wox = 0, woy = 0, woz = 0;
        if (wsOffset != null) { wox += wsOffset.x * ROBLOX_STUD_TO_MC; woy += wsOffset.y * ROBLOX_STUD_TO_MC; woz += wsOffset.z * ROBLOX_STUD_TO_MC; }
        if (extWs != null)     { wox += extWs.x * ROBLOX_STUD_TO_MC;    woy += extWs.y * ROBLOX_STUD_TO_MC;    woz += extWs.z * ROBLOX_STUD_TO_MC; }

        // Camera-space offsets are summed here and applied after the rotation, so they move along
        // the view's right, up and forward axes.
        Vector3 camOffset = bg.getStudsOffset();
        Vector3 extCam = bg.getExtentsOffset();
        double cox = 0, coy = 0, coz = 0;
        if (camOffset != null) { cox += camOffset.x * ROBLOX_STUD_TO_MC; coy += camOffset.y * ROBLOX_STUD_TO_MC; coz += camOffset.z * ROBLOX_STUD_TO_MC; }
        if (extCam != null)    { cox += extCam.x * ROBLOX_STUD_TO_MC;    coy += extCam.y * ROBLOX_STUD_TO_MC;    coz += extCam.z * ROBLOX_STUD_TO_MC; }

        poseStack.pushPose();
        poseStack.translate(wx - camPos.x + wox, wy - camPos.y + woy, wz - camPos.z + woz);
        // The entity render dispatcher's orientation is preferred, as entity name tags use;
        // camera.rotation() is the fallback.
        if (mc.getEntityRenderDispatcher() != null && mc.getEntityRenderDispatcher().cameraOrientation() != null) {
            poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        } else {
            poseStack.mulPose(camera.rotation());
        }

        if (cox != 0 || coy != 0 || coz != 0) {
            // Z is negated so a positive offset moves the GUI toward the viewer in the rotated
            // frame.
            poseStack.translate(cox, coy, -coz);
        }

        // Render ImageLabels
        for (ImageLabel il : imageLabels) {
            // Hidden labels and ones at 0.99 image transparency or more are skipped, as are empty
            // images, unparsable ids and textures the cache does not return.
            if (!il.isVisible() || il.getImageTransparency() >= 0.99) continue;
            String imgStr = il.getImage();
            if (imgStr == null || imgStr.isEmpty()) continue;
            
            long assetId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(imgStr);
            if (assetId <= 0) continue;
            
            net.minecraft.resources.ResourceLocation tex = com.garroTo.roblox.services.RobloxAssetCache.getInstance().getTexture(assetId);
            if (tex == null) continue;

            float baseW = 1.0f;
            float baseH = 1.0f;
            if (bg.getSize() != null) {
                // Base size mixes scale in studs and pixel offsets at 0.02 blocks each: xScale 0
                // and xOffset 200 give 4 blocks, yOffset 50 gives 1; results of 0.01 or below fall
                // back to 1 block.
                baseW = (float) (bg.getSize().xScale * ROBLOX_STUD_TO_MC + bg.getSize().xOffset * 0.02);
                baseH = (float) (bg.getSize().yScale * ROBLOX_STUD_TO_MC + bg.getSize().yOffset * 0.02);
            }
            if (baseW <= 0.01f) baseW = 1.0f;
            if (baseH <= 0.01f) baseH = 1.0f;

            float elemW = baseW;
            float elemH = baseH;
            if (il.getSize() != null) {
                // Element size is the scale fraction of the base plus offsets at 0.01 blocks per
                // unit; a base of 4 with xScale 0.5 and xOffset 0 gives 2, and results of 0.01 or
                // below fall back to the base size.
                elemW = (float) (baseW * il.getSize().xScale + il.getSize().xOffset * 0.01);
                elemH = (float) (baseH * il.getSize().yScale + il.getSize().yOffset * 0.01);
            }
            if (elemW <= 0.01f) elemW = baseW;
            if (elemH <= 0.01f) elemH = baseH;

            // Position is measured from the GUI's top-left corner, scale against the base size
            // plus offsets at 0.01 blocks.
            float posRelX = il.getPosition() != null ? (float) (il.getPosition().xScale * baseW + il.getPosition().xOffset * 0.01) : 0.0f;
            float posRelY = il.getPosition() != null ? (float) (il.getPosition().yScale * baseH + il.getPosition().yOffset * 0.01) : 0.0f;

            float anchorX = il.getAnchorPoint() != null ? (float) il.getAnchorPoint().x : 0.0f;
            float anchorY = il.getAnchorPoint() != null ? (float) il.getAnchorPoint().y : 0.0f;

            // Centre relative to the GUI centre, with Y flipped because GUI Y grows downward:
            // baseW 4, elemW 2, xScale 0.5 and anchor 0.5 give −2 + 2 + 0 = 0, the centre.
            float elemCenterX = -baseW / 2.0f + posRelX + (0.5f - anchorX) * elemW;
            float elemCenterY = baseH / 2.0f - posRelY - (0.5f - anchorY) * elemH;

            poseStack.pushPose();
            poseStack.translate(elemCenterX, elemCenterY, 0.0f);
            if (Math.abs(il.getRotation()) > 0.001) {
                poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees((float) il.getRotation()));
            }

            float x0 = -elemW / 2.0f, x1 = elemW / 2.0f;
            float y0 = -elemH / 2.0f, y1 = elemH / 2.0f;

            Color3 col = il.getImageColor3() != null ? il.getImageColor3() : Color3.WHITE;
            float alpha = (float) Math.clamp(1.0 - il.getImageTransparency(), 0.0, 1.0);
            int r = (int) (col.r * 255.0f);
            int g = (int) (col.g * 255.0f);
            int b = (int) (col.b * 255.0f);
            int a = (int) (alpha * 255.0f);

            net.minecraft.client.renderer.RenderType rt = net.minecraft.client.renderer.RenderType.entityTranslucent(tex);
            VertexConsumer consumer = bufferSource.getBuffer(rt);
            Matrix4f mat = poseStack.last().pose();

            // One quad with the image's top-left texel at the top-left corner; entityTranslucent
            // needs overlay, light and normal on every vertex as well as color and UV.
            consumer.addVertex(mat, x0, y1, 0).setColor(r, g, b, a).setUv(0, 0).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x0, y0, 0).setColor(r, g, b, a).setUv(0, 1).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x1, y0, 0).setColor(r, g, b, a).setUv(1, 1).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x1, y1, 0).setColor(r, g, b, a).setUv(1, 0).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);

            // The batch is flushed after each image, so images are drawn in list order before any
            // later label is queued.
            bufferSource.endBatch();
            poseStack.popPose();
        }

        // Render TextLabels
        for (TextLabel tl : labels) {
            String rawTxt = tl.getText();
            if (rawTxt == null || rawTxt.trim().isEmpty()) continue;
            double trans = tl.getTextTransparency();
            // Blank text or text transparency of 0.95 or more is skipped.
            if (trans >= 0.95) continue;

            // Color packs as ARGB: transparency 0 and red (1,0,0) give alpha 255 and 0xFFFF0000.
            int alpha = (int) ((1.0 - trans) * 255.0);
            Color3 tc = tl.getTextColor3() != null ? tl.getTextColor3() : Color3.WHITE;
            int textRgb = ((int) (tc.r * 255)) << 16 | ((int) (tc.g * 255)) << 8 | ((int) (tc.b * 255));
            int textColor = (alpha << 24) | textRgb;

            // The label's font is resolved through RobloxFontRegistry and set on the component, so
            // width and glyphs come from that font.
            net.minecraft.resources.ResourceLocation fontRes = RobloxFontRegistry.getFont(tl.getFont());
            net.minecraft.network.chat.Component fillComp = net.minecraft.network.chat.Component.literal(rawTxt).withStyle(net.minecraft.network.chat.Style.EMPTY.withFont(fontRes).withColor(textRgb));
            int baseStrW = mc.font.width(fillComp);
            // A fixed 9-unit line height is used for vertical centring; only the width is
            // measured.
            int baseStrH = 9;

            float baseW = 1.0f;
            float baseH = 1.0f;
            if (bg.getSize() != null) {
                baseW = (float) (bg.getSize().xScale * ROBLOX_STUD_TO_MC + bg.getSize().xOffset * 0.02);
                baseH = (float) (bg.getSize().yScale * ROBLOX_STUD_TO_MC + bg.getSize().yOffset * 0.02);
            }
            if (baseW <= 0.01f) baseW = 1.0f;
            if (baseH <= 0.01f) baseH = 1.0f;

            float elemW = baseW;
            float elemH = baseH;
            if (tl.getSize() != null) {
                elemW = (float) (baseW * tl.getSize().xScale + tl.getSize().xOffset * 0.01);
                elemH = (float) (baseH * tl.getSize().yScale + tl.getSize().yOffset * 0.01);
            }
            if (elemW <= 0.01f) elemW = baseW;
            if (elemH <= 0.01f) elemH = baseH;

            float posRelX = tl.getPosition() != null ? (float) (tl.getPosition().xScale * baseW + tl.getPosition().xOffset * 0.01) : 0.0f;
            float posRelY = tl.getPosition() != null ? (float) (tl.getPosition().yScale * baseH + tl.getPosition().yOffset * 0.01) : 0.0f;

            float anchorX = tl.getAnchorPoint() != null ? (float) tl.getAnchorPoint().x : 0.0f;
            float anchorY = tl.getAnchorPoint() != null ? (float) tl.getAnchorPoint().y : 0.0f;

            float elemCenterX = -baseW / 2.0f + posRelX + (0.5f - anchorX) * elemW;
            float elemCenterY = baseH / 2.0f - posRelY - (0.5f - anchorY) * elemH;

            // TextScaled always uses 0.085; otherwise TextSize 14 gives 14 × 0.00072 = 0.01008,
            // and a size of zero or less falls back to 0.025.
            float textScale;
            if (tl.isTextScaled()) {
                textScale = 0.085f;
            } else if (tl.getTextSize() > 0) {
                textScale = (float) (tl.getTextSize() * 0.00072f);
            } else {
                textScale = 0.025f;
            }

            poseStack.pushPose();
            poseStack.translate(elemCenterX, elemCenterY, 0.0f);
            // Y is scaled negatively because font drawing puts Y downward while the billboard's up
            // is +Y.
            poseStack.scale(textScale, -textScale, textScale);
            if (Math.abs(tl.getRotation()) > 0.001) {
                poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees((float) tl.getRotation()));
            }

            // Text is centred on the element's centre using its measured width and the fixed
            // height.
            float drawX = -baseStrW / 2.0f;
            float drawY = -baseStrH / 2.0f;

            // Render text stroke if visible
            double strokeTrans = tl.getTextStrokeTransparency();
            // A visible stroke is four copies of the text shifted 0.6 font units left, right, up
            // and down in the stroke color, flushed before the fill.
            if (strokeTrans < 0.95) {
                int strokeAlpha = (int) ((1.0 - strokeTrans) * 255.0);
                Color3 sc = tl.getTextStrokeColor3() != null ? tl.getTextStrokeColor3() : Color3.BLACK;
                int strokeRgb = ((int) (sc.r * 255)) << 16 | ((int) (sc.g * 255)) << 8 | ((int) (sc.b * 255));
                int strokeColor = (strokeAlpha << 24) | strokeRgb;

                net.minecraft.network.chat.Component strokeComp = net.minecraft.network.chat.Component.literal(rawTxt).withStyle(net.minecraft.network.chat.Style.EMPTY.withFont(fontRes).withColor(strokeRgb));
                float strokeOffset = 0.6f;
                mc.font.drawInBatch(strokeComp, drawX - strokeOffset, drawY, strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(strokeComp, drawX + strokeOffset, drawY, strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(strokeComp, drawX, drawY - strokeOffset, strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(strokeComp, drawX, drawY + strokeOffset, strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                bufferSource.endBatch();
            }

            // The fill is drawn last with polygon offset, so on the same plane it wins the depth
            // test over the stroke copies.
            mc.font.drawInBatch(fillComp, drawX, drawY, textColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
            bufferSource.endBatch();
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Recursive walk that also tests current itself, so a label passed as the root is collected;
     * it continues below labels and keeps no visited set.
     */
    private static void collectGuiElements(Instance current, List<TextLabel> textLabels, List<ImageLabel> imageLabels) {
        if (current == null) return;
        if (current instanceof TextLabel tl) {
            textLabels.add(tl);
        } else if (current instanceof ImageLabel il) {
            imageLabels.add(il);
        }
        for (Instance child : current.getChildren()) {
            collectGuiElements(child, textLabels, imageLabels);
        }
    }

    /**
     * Emits six four-vertex faces (top, bottom, −Z, +Z, −X, +X) for the QUADS types; since culling
     * is off in those types, face winding does not affect visibility.
     */
    private static void renderCuboid(VertexConsumer consumer, Matrix4f mat, float x0, float y0, float z0, float x1, float y1, float z1, int r, int g, int b, int a) {
        vertex(consumer, mat, x0, y1, z0, r, g, b, a);
        vertex(consumer, mat, x0, y1, z1, r, g, b, a);
        vertex(consumer, mat, x1, y1, z1, r, g, b, a);
        vertex(consumer, mat, x1, y1, z0, r, g, b, a);

        vertex(consumer, mat, x0, y0, z1, r, g, b, a);
        vertex(consumer, mat, x0, y0, z0, r, g, b, a);
        vertex(consumer, mat, x1, y0, z0, r, g, b, a);
        vertex(consumer, mat, x1, y0, z1, r, g, b, a);

        vertex(consumer, mat, x1, y0, z0, r, g, b, a);
        vertex(consumer, mat, x0, y0, z0, r, g, b, a);
        vertex(consumer, mat, x0, y1, z0, r, g, b, a);
        vertex(consumer, mat, x1, y1, z0, r, g, b, a);

        vertex(consumer, mat, x0, y0, z1, r, g, b, a);
        vertex(consumer, mat, x1, y0, z1, r, g, b, a);
        vertex(consumer, mat, x1, y1, z1, r, g, b, a);
        vertex(consumer, mat, x0, y1, z1, r, g, b, a);

        vertex(consumer, mat, x0, y0, z0, r, g, b, a);
        vertex(consumer, mat, x0, y0, z1, r, g, b, a);
        vertex(consumer, mat, x0, y1, z1, r, g, b, a);
        vertex(consumer, mat, x0, y1, z0, r, g, b, a);

        vertex(consumer, mat, x1, y0, z1, r, g, b, a);
        vertex(consumer, mat, x1, y0, z0, r, g, b, a);
        vertex(consumer, mat, x1, y1, z0, r, g, b, a);
        vertex(consumer, mat, x1, y1, z1, r, g, b, a);
    }

    /**
     * Writes only position and color, matching the POSITION_COLOR format of the custom untextured
     * types.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f mat, float x, float y, float z, int r, int g, int b, int a) {
        consumer.addVertex(mat, x, y, z).setColor(r, g, b, a);
    }

    // ── Synced Part Renderer ──────────
    private static void renderSyncedPart(ReplicationData.SyncedPartData pd, Vec3 camPos, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Draws one replicated part from plain data, with the same placement, rotation and half
        // extents as renderPart but no Neon glow pass or sprite.
        if (pd.transparency >= 1.0f) return;
        com.garroTo.roblox.math.CFrame cf = pd.cframe;
        Vector3 size = pd.size;
        // A replicated mesh scale multiplies the size as in renderPart, for primitive half extents
        // only.
        if (pd.meshScale != null) {
            size = new Vector3(size.x * pd.meshScale.x, size.y * pd.meshScale.y, size.z * pd.meshScale.z);
        }
        float alpha = Math.clamp(1.0f - pd.transparency, 0.0f, 1.0f);

        poseStack.pushPose();
        double wx = cf.x * ROBLOX_STUD_TO_MC;
        double wy = cf.y * ROBLOX_STUD_TO_MC;
        double wz = cf.z * ROBLOX_STUD_TO_MC;
        poseStack.translate(wx - camPos.x, wy - camPos.y, wz - camPos.z);

        Matrix4f rotMat = new Matrix4f();
        // Same near-zero test and column-first fill as renderPart, so an all-zero rotation is
        // drawn unrotated.
        if (Math.abs(cf.r00) > 0.0001 || Math.abs(cf.r11) > 0.0001 || Math.abs(cf.r22) > 0.0001 || Math.abs(cf.r01) > 0.0001 || Math.abs(cf.r10) > 0.0001) {
            rotMat.set(
                    (float)cf.r00, (float)cf.r10, (float)cf.r20, 0,
                    (float)cf.r01, (float)cf.r11, (float)cf.r21, 0,
                    (float)cf.r02, (float)cf.r12, (float)cf.r22, 0,
                    0, 0, 0, 1
            );
        }
        poseStack.mulPose(rotMat);

        float hx = (float)(size.x * ROBLOX_STUD_TO_MC) / 2.0f;
        float hy = (float)(size.y * ROBLOX_STUD_TO_MC) / 2.0f;
        float hz = (float)(size.z * ROBLOX_STUD_TO_MC) / 2.0f;

        // Color arrives packed as 0xRRGGBB: 0x3366FF unpacks to 51, 102, 255.
        int r = (pd.colorRgb >> 16) & 0xFF;
        int g = (pd.colorRgb >> 8) & 0xFF;
        int b = pd.colorRgb & 0xFF;
        int a = (int)(alpha * 255.0f);

        com.garroTo.client.renderer.mesh.RobloxMesh customMesh = null;
        if (pd.meshId != null && !pd.meshId.trim().isEmpty()) {
            customMesh = com.garroTo.client.renderer.mesh.RobloxMeshCache.getInstance().getMesh(pd.meshId);
        }

        if (customMesh != null) {
            net.minecraft.resources.ResourceLocation texLoc = null;
            if (pd.textureId != null && !pd.textureId.trim().isEmpty()) {
                long texId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(pd.textureId);
                if (texId > 0) {
                    texLoc = com.garroTo.roblox.services.RobloxAssetCache.getInstance().getTexture(texId);
                }
            }

            // Missing scale defaults to Vector3.ONE and missing offset to zero, matching
            // renderPart's defaults.
            Vector3 mScale = pd.meshScale != null ? pd.meshScale : Vector3.ONE;
            Vector3 mOffset = pd.meshOffset != null ? pd.meshOffset : Vector3.ZERO;
            if (mOffset.magnitude() > 0.001) {
                poseStack.translate(mOffset.x * ROBLOX_STUD_TO_MC, mOffset.y * ROBLOX_STUD_TO_MC, mOffset.z * ROBLOX_STUD_TO_MC);
            }

            // As in renderPart, the custom mesh is scaled by the unscaled replicated size times
            // the mesh scale.
            float msx = (float)(mScale.x * pd.size.x * ROBLOX_STUD_TO_MC);
            float msy = (float)(mScale.y * pd.size.y * ROBLOX_STUD_TO_MC);
            float msz = (float)(mScale.z * pd.size.z * ROBLOX_STUD_TO_MC);
            renderMeshTriangles(customMesh, poseStack.last().pose(), bufferSource, texLoc, msx, msy, msz, r, g, b, a, alpha);
        } else {
            String mType = pd.meshType != null ? pd.meshType.toLowerCase() : "";
            // Numeric shape codes become names: 1 Ball, 2 Cylinder, 3 Wedge, any other value
            // Block; the name is passed as both shape and class.
            String pShape = pd.shape == 1 ? "Ball" : (pd.shape == 2 ? "Cylinder" : (pd.shape == 3 ? "Wedge" : "Block"));
            renderShapeGeometry(poseStack.last().pose(), bufferSource, mType, pShape, pShape, hx, hy, hz, r, g, b, a, alpha);
        }
        poseStack.popPose();
    }

    /**
     * Expands an indexed mesh into one vertex per triangle corner, scaling x, y and z separately;
     * the texture and alpha decide which render type receives them.
     */
    private static void renderMeshTriangles(com.garroTo.client.renderer.mesh.RobloxMesh mesh, Matrix4f mat,
                                             MultiBufferSource bufferSource, net.minecraft.resources.ResourceLocation texLoc,
                                             float msx, float msy, float msz, int r, int g, int b, int a, float alpha) {
        if (mesh == null) return;
        java.util.List<com.garroTo.client.renderer.mesh.RobloxMesh.Vertex> verts = mesh.getVertices();
        int[] indices = mesh.getIndices();
        // Empty meshes, missing data or fewer than three indices draw nothing.
        if (verts == null || verts.isEmpty() || indices == null || indices.length < 3) return;

        // Integer division drops trailing indices that do not complete a triangle: 10 indices give
        // 3 triangles.
        int numTris = indices.length / 3;
        if (texLoc != null) {
            // A textured mesh goes translucent below alpha 0.99: transparency 0.005 gives alpha
            // 0.995 and the solid type.
            VertexConsumer texConsumer = bufferSource.getBuffer(getTexturedMeshRenderType(texLoc, alpha < 0.99f));
            for (int t = 0; t < numTris; t++) {
                int i0 = indices[t * 3];
                int i1 = indices[t * 3 + 1];
                int i2 = indices[t * 3 + 2];
                // A triangle with any index outside the vertex list is skipped whole, so the other
                // triangles still draw.
                if (i0 < 0 || i0 >= verts.size() || i1 < 0 || i1 >= verts.size() || i2 < 0 || i2 >= verts.size()) continue;
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v0 = verts.get(i0);
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v1 = verts.get(i1);
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v2 = verts.get(i2);
                texConsumer.addVertex(mat, (float)(v0.x() * msx), (float)(v0.y() * msy), (float)(v0.z() * msz)).setColor(r, g, b, a).setUv(v0.u(), v0.v()).setLight(15728880);
                texConsumer.addVertex(mat, (float)(v1.x() * msx), (float)(v1.y() * msy), (float)(v1.z() * msz)).setColor(r, g, b, a).setUv(v1.u(), v1.v()).setLight(15728880);
                texConsumer.addVertex(mat, (float)(v2.x() * msx), (float)(v2.y() * msy), (float)(v2.z() * msz)).setColor(r, g, b, a).setUv(v2.u(), v2.v()).setLight(15728880);
            }
        } else {
            // Untextured meshes use the solid triangle type at alpha 0.99 or above, otherwise the
            // translucent one.
            VertexConsumer meshConsumer = bufferSource.getBuffer(alpha >= 0.99f ? ROBLOX_MESH_SOLID : ROBLOX_MESH_TRANSLUCENT);
            for (int t = 0; t < numTris; t++) {
                int i0 = indices[t * 3];
                int i1 = indices[t * 3 + 1];
                int i2 = indices[t * 3 + 2];
                if (i0 < 0 || i0 >= verts.size() || i1 < 0 || i1 >= verts.size() || i2 < 0 || i2 >= verts.size()) continue;
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v0 = verts.get(i0);
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v1 = verts.get(i1);
                com.garroTo.client.renderer.mesh.RobloxMesh.Vertex v2 = verts.get(i2);
                meshConsumer.addVertex(mat, (float)(v0.x() * msx), (float)(v0.y() * msy), (float)(v0.z() * msz)).setColor(r, g, b, a);
                meshConsumer.addVertex(mat, (float)(v1.x() * msx), (float)(v1.y() * msy), (float)(v1.z() * msz)).setColor(r, g, b, a);
                meshConsumer.addVertex(mat, (float)(v2.x() * msx), (float)(v2.y() * msy), (float)(v2.z() * msz)).setColor(r, g, b, a);
            }
        }
    }

    /**
     * Classifies the part from lowercased mesh type, shape and class, then draws a ball, cylinder,
     * wedge or box in the current style; ball wins over cylinder, and cylinder over wedge, when
     * several match.
     */
    private static void renderShapeGeometry(Matrix4f mat, MultiBufferSource bufferSource, String mType, String pShape, String pClass, float hx, float hy, float hz, int r, int g, int b, int a, float alpha) {
        String mt = mType != null ? mType.toLowerCase() : "";
        String ps = pShape != null ? pShape.toLowerCase() : "";
        String pc = pClass != null ? pClass.toLowerCase() : "";
        // Besides names, the exact mesh type strings "3", "1" and "2" count as sphere, cylinder
        // and wedge.
        boolean isSphere = mt.contains("sphere") || mt.contains("ball") || "3".equals(mt) || ps.contains("ball") || ps.contains("sphere");
        boolean isCylinder = mt.contains("cylinder") || "1".equals(mt) || ps.contains("cylinder");
        boolean isWedge = mt.contains("wedge") || "2".equals(mt) || pc.contains("wedge") || ps.contains("wedge");
        // The quad type is chosen by the same 0.99 alpha limit; the smooth sphere and cylinder
        // branches instead fetch a triangle type inside renderMeshTriangles.
        RenderType rt = alpha >= 0.99f ? ROBLOX_REGULAR_SOLID : ROBLOX_REGULAR_TRANSLUCENT;
        VertexConsumer consumer = bufferSource.getBuffer(rt);
        if (isSphere) {
            if (isVoxelMode()) {
                renderVoxelSphere(consumer, mat, hx, hy, hz, r, g, b, a);
            } else {
                com.garroTo.client.renderer.mesh.RobloxMesh sphereMesh = com.garroTo.client.renderer.mesh.RobloxMesh.getUvSphere();
                renderMeshTriangles(sphereMesh, mat, bufferSource, null, hx, hy, hz, r, g, b, a, alpha);
            }
        } else if (isCylinder) {
            // A part shaped Cylinder with no cylinder mesh type lies along X; a cylinder named by
            // the mesh type, or by code "1", stands along Y.
            boolean yAxis = !ps.contains("cylinder") || mt.contains("cylinder");
            if (isVoxelMode()) {
                renderVoxelCylinder(consumer, mat, hx, hy, hz, yAxis, r, g, b, a);
            } else {
                com.garroTo.client.renderer.mesh.RobloxMesh cylMesh = com.garroTo.client.renderer.mesh.RobloxMesh.getCylinder(yAxis);
                renderMeshTriangles(cylMesh, mat, bufferSource, null, hx, hy, hz, r, g, b, a, alpha);
            }
        } else if (isWedge) {
            if (isVoxelMode()) {
                renderVoxelWedge(consumer, mat, hx, hy, hz, r, g, b, a);
            } else {
                renderSmoothWedge(consumer, mat, hx, hy, hz, r, g, b, a);
            }
        } else {
            // Everything unclassified, including empty strings, is drawn as a full box.
            renderCuboid(consumer, mat, -hx, -hy, -hz, hx, hy, hz, r, g, b, a);
        }
    }

    /**
     * Five quads make a wedge whose sloped face rises from the bottom at −Z to the top at +Z; the
     * two triangular sides are written as quads whose last vertex repeats the third.
     */
    private static void renderSmoothWedge(VertexConsumer consumer, Matrix4f mat, float hx, float hy, float hz, int r, int g, int b, int a) {
        vertex(consumer, mat, -hx, -hy, -hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy, -hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy,  hz, r, g, b, a);
        vertex(consumer, mat, -hx, -hy,  hz, r, g, b, a);
        // Tall rectangular face at +Z, from the bottom edge up to the top edge.
        vertex(consumer, mat, -hx, -hy, hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy, hz, r, g, b, a);
        vertex(consumer, mat,  hx,  hy, hz, r, g, b, a);
        vertex(consumer, mat, -hx,  hy, hz, r, g, b, a);
        // Sloped face joining the bottom edge at −Z to the top edge at +Z.
        vertex(consumer, mat, -hx, -hy, -hz, r, g, b, a);
        vertex(consumer, mat, -hx,  hy, hz, r, g, b, a);
        vertex(consumer, mat,  hx,  hy, hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy, -hz, r, g, b, a);
        // Left triangular side at −X, with its top corner written twice to fill the quad.
        vertex(consumer, mat, -hx, -hy, -hz, r, g, b, a);
        vertex(consumer, mat, -hx, -hy,  hz, r, g, b, a);
        vertex(consumer, mat, -hx,  hy,  hz, r, g, b, a);
        vertex(consumer, mat, -hx,  hy, hz, r, g, b, a);
        // Right triangular side at +X, with its last corner written twice.
        vertex(consumer, mat,  hx, -hy, -hz, r, g, b, a);
        vertex(consumer, mat,  hx,  hy, hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy,  hz, r, g, b, a);
        vertex(consumer, mat,  hx, -hy, hz, r, g, b, a);
    }

    // ── Synced Billboard Renderer ──────────
    private static void renderSyncedBillboard(ReplicationData.SyncedBillboardData bd, Vec3 camPos, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Camera camera, Minecraft mc) {
        // Draws a replicated billboard from its world CFrame; unlike local billboards it has no
        // adornee lookup, labels all sit at the billboard centre, and nothing is drawn without a
        // CFrame or labels.
        if (bd.labels.isEmpty() && bd.imageLabels.isEmpty()) return;
        if (bd.worldCFrame == null) return;

        double wx = bd.worldCFrame.x * ROBLOX_STUD_TO_MC;
        double wy = bd.worldCFrame.y * ROBLOX_STUD_TO_MC;
        double wz = bd.worldCFrame.z * ROBLOX_STUD_TO_MC;
        Vector3 offset = bd.extentsOffset;
        // Only the Y and Z of the extents offset are used; a missing offset or a Y of exactly 0
        // gives a default lift of 1.2 blocks.
        double oy = (offset != null && offset.y != 0) ? offset.y * ROBLOX_STUD_TO_MC : 1.2;
        double oz = offset != null ? offset.z * ROBLOX_STUD_TO_MC : 0.0;

        poseStack.pushPose();
        poseStack.translate(wx - camPos.x, wy - camPos.y + oy, wz - camPos.z);
        if (mc.getEntityRenderDispatcher() != null && mc.getEntityRenderDispatcher().cameraOrientation() != null) {
            poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        } else {
            poseStack.mulPose(camera.rotation());
        }

        // As for local billboards, Z is negated after the camera rotation so a positive offset
        // moves toward the viewer.
        if (oz != 0) {
            poseStack.translate(0, 0, -oz);
        }

        // Render Image Labels
        for (ReplicationData.SyncedImageLabelData ild : bd.imageLabels) {
            if (ild.imageTransparency >= 0.99f || ild.image == null || ild.image.isEmpty()) continue;
            long assetId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(ild.image);
            if (assetId <= 0) continue;
            net.minecraft.resources.ResourceLocation tex = com.garroTo.roblox.services.RobloxAssetCache.getInstance().getTexture(assetId);
            if (tex == null) continue;

            // Replicated widths and heights are used directly in blocks, with a floor of 0.2.
            float elemW = Math.max(0.2f, ild.width);
            float elemH = Math.max(0.2f, ild.height);

            poseStack.pushPose();
            if (Math.abs(ild.rotation) > 0.001f) {
                poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(ild.rotation));
            }

            float x0 = -elemW / 2.0f, x1 = elemW / 2.0f;
            float y0 = -elemH / 2.0f, y1 = elemH / 2.0f;

            int colorRgb = ild.imageColorRgb;
            int r = (colorRgb >> 16) & 0xFF;
            int g = (colorRgb >> 8) & 0xFF;
            int b = colorRgb & 0xFF;
            int a = (int) (Math.clamp(1.0f - ild.imageTransparency, 0.0f, 1.0f) * 255.0f);

            net.minecraft.client.renderer.RenderType rt = net.minecraft.client.renderer.RenderType.entityTranslucent(tex);
            VertexConsumer consumer = bufferSource.getBuffer(rt);
            Matrix4f mat = poseStack.last().pose();

            consumer.addVertex(mat, x0, y1, 0).setColor(r, g, b, a).setUv(0, 0).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x0, y0, 0).setColor(r, g, b, a).setUv(0, 1).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x1, y0, 0).setColor(r, g, b, a).setUv(1, 1).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);
            consumer.addVertex(mat, x1, y1, 0).setColor(r, g, b, a).setUv(1, 0).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 0, 1);

            // Flushed per image, as for local image labels, so images are drawn in order.
            bufferSource.endBatch();
            poseStack.popPose();
        }

        // Render Text Labels
        for (ReplicationData.SyncedTextLabelData ld : bd.labels) {
            String rawTxt = ld.text;
            if (rawTxt == null || rawTxt.trim().isEmpty()) continue;
            if (ld.textTransparency >= 0.95f) continue;

            net.minecraft.resources.ResourceLocation fontRes = RobloxFontRegistry.getFont(ld.font);
            // The component carries only the font; the color comes from the packed textColor and
            // strokeColor ints passed to each draw.
            net.minecraft.network.chat.Component comp = net.minecraft.network.chat.Component.literal(rawTxt).withStyle(net.minecraft.network.chat.Style.EMPTY.withFont(fontRes));
            int baseStrW = mc.font.width(comp);
            int baseStrH = 9;

            float textScale;
            // Text scale uses the same rule as local labels: 0.085 when scaled, TextSize × 0.00072
            // when positive, otherwise 0.025.
            if (ld.isTextScaled) {
                textScale = 0.085f;
            } else if (ld.textSize > 0) {
                textScale = ld.textSize * 0.00072f;
            } else {
                textScale = 0.025f;
            }

            poseStack.pushPose();
            poseStack.scale(textScale, -textScale, textScale);
            if (Math.abs(ld.rotation) > 0.001f) {
                poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(ld.rotation));
            }

            float drawX = -baseStrW / 2.0f;
            float drawY = -baseStrH / 2.0f;

            // Render Text Stroke
            if (ld.strokeTransparency < 0.95f) {
                // Four stroke copies at ±0.6 font units are drawn and flushed before the fill,
                // which uses polygon offset to stay in front.
                float strokeOffset = 0.6f;
                mc.font.drawInBatch(comp, drawX - strokeOffset, drawY, ld.strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(comp, drawX + strokeOffset, drawY, ld.strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(comp, drawX, drawY - strokeOffset, ld.strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                mc.font.drawInBatch(comp, drawX, drawY + strokeOffset, ld.strokeColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 15728880);
                bufferSource.endBatch();
            }

            mc.font.drawInBatch(comp, drawX, drawY, ld.textColor, false, poseStack.last().pose(), bufferSource, net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
            bufferSource.endBatch();
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Draws a camera-facing textured quad at a stud-space position, sized from the part's largest
     * dimension; it returns early below alpha 0.05, for a null position or when the glow texture
     * is missing.
     */
    public static void renderNeonGlowSprite(Vector3 worldPos, Vector3 partSize, Color3 color, float alpha, PoseStack poseStack, MultiBufferSource bufferSource, Camera camera) {
        if (alpha < 0.05f || worldPos == null) return;
        net.minecraft.resources.ResourceLocation tex = com.garroTo.client.renderer.NeonGlowTexture.getTexture();
        if (tex == null) return;

        // A missing size counts as 1 stud per axis; a 4×1×2 part gives maxDim 1.44 blocks and
        // radius 1.44 × 0.85 + 0.35 = 1.574.
        double maxDim = Math.max((partSize != null ? partSize.x : 1.0), Math.max((partSize != null ? partSize.y : 1.0), (partSize != null ? partSize.z : 1.0))) * ROBLOX_STUD_TO_MC;
        float radius = (float) (maxDim * 0.85 + 0.35);

        Vec3 camPos = camera.getPosition();
        poseStack.pushPose();
        poseStack.translate(worldPos.x * ROBLOX_STUD_TO_MC - camPos.x, worldPos.y * ROBLOX_STUD_TO_MC - camPos.y, worldPos.z * ROBLOX_STUD_TO_MC - camPos.z);
        // Rotating by the camera's rotation turns the quad's local XY plane to face the viewer.
        poseStack.mulPose(camera.rotation());

        VertexConsumer consumer = bufferSource.getBuffer(getTexturedMeshRenderType(tex, true));
        Matrix4f mat = poseStack.last().pose();
        int r = (int) (color.r * 255.0f);
        int g = (int) (color.g * 255.0f);
        int b = (int) (color.b * 255.0f);
        // Alpha is scaled by 170 and clamped, so a fully opaque Neon part gives a sprite alpha of
        // 170.
        int a = (int) Math.clamp(alpha * 170.0f, 0.0f, 255.0f);

        // Camera-facing quad centered on the position, as two triangles for the triangle-mode type
        consumer.addVertex(mat, -radius, -radius, 0.0f).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(15728880);
        consumer.addVertex(mat,  radius, -radius, 0.0f).setColor(r, g, b, a).setUv(1.0f, 0.0f).setLight(15728880);
        consumer.addVertex(mat,  radius,  radius, 0.0f).setColor(r, g, b, a).setUv(1.0f, 1.0f).setLight(15728880);
        consumer.addVertex(mat, -radius, -radius, 0.0f).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(15728880);
        consumer.addVertex(mat,  radius,  radius, 0.0f).setColor(r, g, b, a).setUv(1.0f, 1.0f).setLight(15728880);
        consumer.addVertex(mat, -radius,  radius, 0.0f).setColor(r, g, b, a).setUv(0.0f, 1.0f).setLight(15728880);
        poseStack.popPose();
    }

}
