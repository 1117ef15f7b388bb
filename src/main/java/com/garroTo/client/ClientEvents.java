/*
 * Bridges the Minecraft client and the script runtime's object model by reacting to NeoForge
 * client events. A static initializer installs the world raycaster that Workspace uses. The
 * per-frame handler drives the local R6 rig from the player's movement, updates the script Mouse,
 * solves welds, poses remote rigs, mirrors nearby mobs into the workspace, ticks each session VM
 * and moves loose parts. Input handlers turn keys, clicks and chat into camera toggles, dummy
 * attacks, Mouse and Chatted signals, and commands that spawn, clear, reset or kill. The
 * syncedMobs map is the shared state: syncNearbyEntities fills it every second frame, and the
 * raycaster, mouse targeting and touch checks read it.
 */
package com.garroTo.client;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.dummy.DummyManager;
import com.garroTo.client.gui.ScriptBuilderScreen;
import com.garroTo.client.gui.WorkspaceExplorerView;
import com.garroTo.roblox.instance.MinecraftMobModel;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.RobloxAssetCache;
import com.garroTo.roblox.services.Workspace;
import com.garroTo.runtime.LuaVM;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

@net.neoforged.fml.common.EventBusSubscriber(modid = com.garroTo.ScriptBuilderMod.MODID, value = Dist.CLIENT)
public class ClientEvents {
    /**
     * Timestamp of the previous frame. onRenderFrame reads and replaces it once per frame to get
     * the script time step. It is seeded at class load, so the first step is short rather than
     * huge.
     */
    private static long lastTimeNanos = System.nanoTime();
    /**
     * Counts render frames. The first four frames set the window title, and entity mirroring runs
     * when the count is even, so every second frame.
     */
    private static int frameCounter = 0;
    /**
     * Mirror models for nearby non-player living entities, keyed by entity UUID. Only
     * syncNearbyEntities and clearSyncedMobs write it; the raycaster, mouse targeting and
     * checkPartTouchedOverlap read it. getSyncedMobs hands out this same map.
     */
    private static final java.util.Map<java.util.UUID, MinecraftMobModel> syncedMobs = new java.util.HashMap<>();
    /**
     * Yaw in degrees that the local rig faces in free-camera third person. It is kept between
     * frames so that movement can ease it toward the walking direction.
     */
    private static float characterFacingYaw = 0.0f;
    /**
     * Set once the facing yaw has been seeded from the player's yaw; nothing in this class clears
     * it again.
     */
    private static boolean facingInitialized = false;

    static {
        // Installs the handler Workspace uses to answer raycasts against the Minecraft world. Ray
        // origin and direction arrive in script units and are multiplied by ROBLOX_STUD_TO_MC. The
        // end point is origin plus direction, so the direction's length is the ray's reach. The
        // nearest hit among blocks, mirrored mobs and dummies wins, and its point is converted
        // back to script units. Null means nothing was hit or no level is loaded.
        Workspace.setWorldRaycaster((ray, ignore, terrain) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) return null;

            double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
            Vec3 start = new Vec3(ray.getOrigin().x * scale, ray.getOrigin().y * scale, ray.getOrigin().z * scale);
            Vec3 dir = new Vec3(ray.getDirection().x * scale, ray.getDirection().y * scale, ray.getDirection().z * scale);
            Vec3 end = start.add(dir);

            // Starting from the full ray length squared means a mob or dummy hit only counts if it
            // lies on the ray; a block hit then tightens this bound.
            double closestDistSq = start.distanceToSqr(end);
            Workspace.RayResult result = null;

            net.minecraft.world.phys.BlockHitResult bHit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                    start, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
            // A block hit reports the terrain instance that was passed in and uses the block
            // face's step vector as the normal. For example, hitting the top of a block gives (0,
            // 1, 0).
            if (bHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                Vec3 loc = bHit.getLocation();
                net.minecraft.core.Direction d = bHit.getDirection();
                closestDistSq = start.distanceToSqr(loc);
                result = new Workspace.RayResult(terrain, new Vector3(loc.x / scale, loc.y / scale, loc.z / scale),
                        new Vector3(d.getStepX(), d.getStepY(), d.getStepZ()));
            }

            for (MinecraftMobModel mob : syncedMobs.values()) {
                if (mob.getEntity() == null || !mob.getEntity().isAlive()) continue;
                // Skips the ignored instance and everything below it, so a caller can exclude its
                // own model from the ray.
                if (ignore != null && (mob == ignore || mob.isDescendantOf(ignore))) continue;

                // Mob boxes are widened by 0.2 blocks on each side before the segment is clipped
                // against them.
                net.minecraft.world.phys.AABB box = mob.getEntity().getBoundingBox().inflate(0.2);
                java.util.Optional<Vec3> clip = box.clip(start, end);
                if (clip.isPresent()) {
                    Vec3 hitLoc = clip.get();
                    double distSq = start.distanceToSqr(hitLoc);
                    // Only a strictly nearer hit replaces the current one, so on an exact tie the
                    // block or the earlier entity stays.
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq;
                        // Entity hits report the torso, or the root part when there is no torso,
                        // and always use +Y as the normal because no box face is computed.
                        result = new Workspace.RayResult(mob.getTorso() != null ? mob.getTorso() : mob.getHumanoidRootPart(),
                                new Vector3(hitLoc.x / scale, hitLoc.y / scale, hitLoc.z / scale), Vector3.Y_AXIS);
                    }
                }
            }

            for (DummyManager.Dummy dummy : DummyManager.getAllDummies()) {
                // A dummy counts only if it has a live entity, is not dead and has a rig with a
                // character, because the hit reports a part of that rig.
                if (dummy.entity == null || !dummy.entity.isAlive() || dummy.isDead || dummy.rig == null || dummy.rig.character == null) continue;
                if (ignore != null && (dummy.rig.character == ignore || dummy.rig.character.isDescendantOf(ignore))) continue;

                // Dummy boxes get 0.3 blocks of padding, a little more than mobs get.
                net.minecraft.world.phys.AABB box = dummy.getAABB().inflate(0.3);
                java.util.Optional<Vec3> clip = box.clip(start, end);
                if (clip.isPresent()) {
                    Vec3 hitLoc = clip.get();
                    double distSq = start.distanceToSqr(hitLoc);
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq;
                        result = new Workspace.RayResult(dummy.rig.torso != null ? dummy.rig.torso : dummy.rig.humanoidRootPart,
                                new Vector3(hitLoc.x / scale, hitLoc.y / scale, hitLoc.z / scale), Vector3.Y_AXIS);
                    }
                }
            }

            return result;
        });
    }

    /**
     * Runs before each rendered frame and acts as the main loop of the bridge. The order matters.
     * The local rig is posed from the player and welds are solved before the frame is captured for
     * replication. Remote rigs and mirrored mobs follow. Then each session VM and its loose parts
     * are stepped with a clamped frame time. Last, the rig's WalkSpeed and BodyVelocity movers are
     * written back into the player's movement.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRenderFrame(net.neoforged.neoforge.client.event.RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        frameCounter++;

        // Only on frames 1 to 4, sets the window title to include the user name, or "Dev" when
        // there is none, and shows the window. Any throwable is ignored so that a window error
        // cannot stop the frame.
        if (frameCounter < 5) {
            try {
                long windowHandle = mc.getWindow().getWindow();
                // A zero handle means there is no native window, so GLFW is not called.
                if (windowHandle != 0) {
                    String username = (mc.getUser() != null) ? mc.getUser().getName() : "Dev";
                    org.lwjgl.glfw.GLFW.glfwSetWindowTitle(windowHandle, "Minecraft 1.21.1 - " + username);
                    org.lwjgl.glfw.GLFW.glfwShowWindow(windowHandle);
                }
            } catch (Throwable ignored) {}
        }

        // Uploads, sound volumes and cursor capture are updated every frame, even when there is no
        // player or rig.
        RobloxAssetCache.getInstance().processPendingUploads();
        com.garroTo.client.audio.SoundManager.getInstance().updateActiveVolumes();
        RobloxCameraMode.updateCursorState(mc);

        // With shift lock in third person, the body and head yaw, both current and previous, are
        // snapped to the view yaw. This keeps the model from interpolating away from where the
        // camera looks.
        if (RobloxCameraMode.isShiftLock() && !mc.options.getCameraType().isFirstPerson() && mc.player != null) {
            mc.player.yBodyRot = mc.player.getYRot();
            mc.player.yBodyRotO = mc.player.getYRot();
            mc.player.yHeadRot = mc.player.getYRot();
            mc.player.yHeadRotO = mc.player.getYRot();
        }

        // The local rig is fetched once and reused at the end of the method for walk speed and
        // BodyVelocity.
        R6Rig rig = RigSyncManager.getLocalRig();
        if (mc.player != null && rig != null && rig.humanoidRootPart != null) {
            // When a script sets the root part's velocity, the part is marked dirty. That value
            // becomes one movement impulse and the flag is cleared, so it is applied once rather
            // than every frame. The root part takes precedence; the torso is only checked when the
            // root is not dirty.
            if (rig.humanoidRootPart.isVelocityDirty()) {
                Vector3 v = rig.humanoidRootPart.getVelocity();
                rig.humanoidRootPart.clearVelocityDirty();
                
                // Velocities are multiplied by 0.018, and the vertical part is clamped to
                // -2.5..1.25. For v = (50, 100, 0): vx = 0.9, vy = 1.8 clamped to 1.25, and vz =
                // 0.
                double vx = v.x * 0.018;
                double vy = Math.max(-2.5, Math.min(1.25, v.y * 0.018));
                double vz = v.z * 0.018;
                
                mc.player.setDeltaMovement(vx, vy, vz);
                mc.player.hasImpulse = true;
            } else if (rig.torso != null && rig.torso.isVelocityDirty()) {
                Vector3 v = rig.torso.getVelocity();
                rig.torso.clearVelocityDirty();
                
                double vx = v.x * 0.018;
                double vy = Math.max(-2.5, Math.min(1.25, v.y * 0.018));
                double vz = v.z * 0.018;
                
                mc.player.setDeltaMovement(vx, vy, vz);
                mc.player.hasImpulse = true;
            }

            // From here the flow reverses: the player's actual motion is read back to drive the
            // rig's velocity, the Humanoid state and the animation.
            net.minecraft.world.phys.Vec3 vel = mc.player.getDeltaMovement();
            double hDist = Math.sqrt(vel.x * vel.x + vel.z * vel.z);

            com.garroTo.roblox.instance.Humanoid hum = rig.character != null ? rig.character.findFirstChildOfClass(com.garroTo.roblox.instance.Humanoid.class) : null;
            // WalkSpeed defaults to 16 when the character has no Humanoid.
            double ws = hum != null ? hum.getWalkSpeed() : 16.0;

            double rx = 0.0, rz = 0.0;
            // Below 0.002 blocks per tick of horizontal motion, the rig counts as standing still.
            // Otherwise the horizontal direction is kept and its size becomes (hDist / 0.1) *
            // WalkSpeed. For example, vel = (0.06, y, 0.08) gives hDist 0.1, and with WalkSpeed 16
            // this gives rx = 9.6 and rz = 12.8.
            if (hDist > 0.002) {
                double factor = (hDist / 0.1) * ws;
                rx = (vel.x / hDist) * factor;
                rz = (vel.z / hDist) * factor;
            }
            // Vertical speed is scaled by 50 with no clamp, so -0.08 per tick becomes -4.
            double ry = vel.y * 50.0;

            rig.humanoidRootPart.setInternalVelocity(new Vector3(rx, ry, rz));

            // MoveDirection is the unit horizontal motion, or zero under the same 0.002 threshold
            // used above.
            if (hum != null) {
                if (hDist > 0.002) {
                    hum.setMoveDirection(new Vector3(vel.x, 0.0, vel.z).unit());
                } else {
                    hum.setMoveDirection(Vector3.ZERO);
                }

                // States are tested in priority order and the first match wins: dead, seated, any
                // fluid, climbing, elytra or creative flight, airborne, then grounded.
                if (!mc.player.isAlive()) {
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Dead);
                } else if (mc.player.isPassenger()) {
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Seated);
                } else if (mc.player.isInWater() || mc.player.isUnderWater() || mc.player.isSwimming() || mc.player.isInFluidType()) {
                    // Swimming speed is hDist * 160 with a floor of 0.1, so a player floating in
                    // place still reports some speed.
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Swimming, Math.max(0.1, hDist * 160.0));
                } else if (mc.player.onClimbable()) {
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Climbing, Math.abs(vel.y) * 50.0);
                } else if (mc.player.isFallFlying() || mc.player.getAbilities().flying) {
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Flying);
                } else if (!mc.player.onGround()) {
                    // In the air, rising faster than 0.08 blocks per tick counts as Jumping;
                    // anything slower, or falling, counts as Freefall.
                    if (vel.y > 0.08) {
                        hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Jumping);
                    } else {
                        hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Freefall);
                    }
                } else {
                    // Touching ground straight out of Freefall passes through Landed before
                    // Running, so listeners see the landing. Running speed is hDist * 160, so 0.1
                    // blocks per tick gives 16.
                    if (hum.getState() == com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Freefall) {
                        hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Landed);
                    }
                    hum.changeState(com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Running, hDist * 160.0);
                }

                if (hum.getAnimator() != null && rig.character != null) {
                    // Game-time ticks divided by 20 give seconds, so one tick is 0.05 s. A zero,
                    // negative or over-0.1 s value is replaced with 0.016 s.
                    float dt = mc.getTimer().getGameTimeDeltaTicks() / 20.0f;
                    if (dt <= 0.0f || dt > 0.1f) dt = 0.016f;
                    hum.getAnimator().step(dt, rig.character);
                }
            }

            float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
            net.minecraft.world.phys.Vec3 pPos = mc.player.getPosition(pt);
            // The rig root is placed 1.08 blocks above the interpolated feet position. It uses the
            // same partial tick as rendering, so it moves in step with the drawn player.
            double px = pPos.x, py = pPos.y + 1.08, pz = pPos.z;

            // Handle body rotation
            float yawRad;
            // In the free camera (camera mode on, third person), the body faces where the
            // character walks. The facing is seeded from the view yaw once and snapped to the view
            // under shift lock. Otherwise it eases 25% of the wrapped gap per frame while moving
            // faster than 0.05 blocks per tick. From facing 0 toward a target of 90, it goes to
            // 22.5, then 39.375.
            if (RobloxCameraMode.isEnabled() && !mc.options.getCameraType().isFirstPerson()) {
                if (!facingInitialized) {
                    characterFacingYaw = mc.player.getYRot();
                    facingInitialized = true;
                }
                if (RobloxCameraMode.isShiftLock()) {
                    characterFacingYaw = mc.player.getYRot();
                } else {
                    if (hDist > 0.05) {
                        // atan2(-x, z) gives the Minecraft yaw of the motion vector, so moving
                        // toward +x gives -90.
                        float targetYaw = (float) Math.toDegrees(Math.atan2(-vel.x, vel.z));
                        // wrapDegrees keeps the gap within -180..180, so the turn takes the short
                        // way round.
                        float diff = net.minecraft.util.Mth.wrapDegrees(targetYaw - characterFacingYaw);
                        characterFacingYaw += diff * 0.25f;
                    }
                }
                // The rig yaw is the negated Minecraft yaw plus 180 degrees, used as rotation
                // about Y. For example, yaw -90 gives 270 degrees and yaw 90 gives 90 degrees,
                // which is pi/2 radians.
                yawRad = (float) Math.toRadians(-characterFacingYaw + 180.0f);
            } else {
                // Otherwise the rig follows the interpolated vanilla body yaw. The facing is kept
                // in step, so a later switch to free camera starts from it.
                float yaw = net.minecraft.util.Mth.rotLerp(pt, mc.player.yBodyRotO, mc.player.yBodyRot);
                characterFacingYaw = yaw;
                yawRad = (float) Math.toRadians(-yaw + 180.0f);
            }

            // Turn the head toward the look direction via the Neck Motor6D (first person or shift lock only)
            if (rig.getActiveNeck() instanceof com.garroTo.roblox.instance.Motor6D activeNeck) {
                if (mc.options.getCameraType().isFirstPerson() || RobloxCameraMode.isShiftLock()) {
                    // Head yaw is measured against the body facing and clamped to 70 degrees
                    // either side, so looking 100 degrees off the body gives 70. Pitch is clamped
                    // the same way.
                    float headYaw = net.minecraft.util.Mth.wrapDegrees(mc.player.getYHeadRot() - characterFacingYaw);
                    headYaw = net.minecraft.util.Mth.clamp(headYaw, -70.0f, 70.0f);
                    float headPitch = net.minecraft.util.Mth.clamp(mc.player.getXRot(), -70.0f, 70.0f);

                    // Head yaw is negated to match the negated yaw convention used for the root.
                    float headYawRad = (float) Math.toRadians(-headYaw);
                    float headPitchRad = (float) Math.toRadians(headPitch);

                    CFrame neckC0 = CFrame.angles(headPitchRad, headYawRad, 0.0);
                    activeNeck.setTransform(neckC0);
                } else {
                    // In other views the neck is reset, so an earlier head turn does not linger.
                    activeNeck.setTransform(CFrame.IDENTITY);
                }
            }

            double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
            double sx = px / scale, sy = py / scale, sz = pz / scale;
            // The root CFrame is the scaled position followed by the yaw rotation. WalkSpeed
            // handling and WeldSolver later in this frame work from this pose.
            CFrame rootCF = new CFrame(sx, sy, sz).mul(CFrame.angles(0, yawRad, 0));
            rig.humanoidRootPart.setCFrame(rootCF);

            com.garroTo.roblox.services.DataModel dm = com.garroTo.client.gui.ScriptBuilderScreen.getClientDataModel();
            // Mouse updates need the script screen's client DataModel with a local player, and a
            // loaded level.
            if (dm != null && dm.getPlayers() != null && dm.getPlayers().getLocalPlayer() != null && mc.level != null) {
                com.garroTo.roblox.services.Mouse mouse = dm.getPlayers().getLocalPlayer().getMouse();
                if (mouse != null) {
                    double winW = mc.getWindow().getScreenWidth();
                    double winH = mc.getWindow().getScreenHeight();

                    double mouseX, mouseY;
                    // With the cursor captured, the pointer is taken to be the window centre,
                    // where the crosshair is.
                    if (mc.mouseHandler.isMouseGrabbed()) {
                        mouseX = winW / 2.0;
                        mouseY = winH / 2.0;
                    } else {
                        mouseX = mc.mouseHandler.xpos();
                        mouseY = mc.mouseHandler.ypos();
                    }

                    // Mouse X and Y are stored in GUI-scaled pixels. For example, x = 1000 on a
                    // 1920-pixel-wide window with GUI width 960 gives 500.
                    mouse.setX((int) (mouseX * mc.getWindow().getGuiScaledWidth() / winW));
                    mouse.setY((int) (mouseY * mc.getWindow().getGuiScaledHeight() / winH));

                    // Normalised device coordinates run from -1 at the left or bottom to 1 at the
                    // right or top. The max(1, ...) guards against a zero-size window.
                    double ndcX = (2.0 * mouseX) / Math.max(1, winW) - 1.0;
                    double ndcY = 1.0 - (2.0 * mouseY) / Math.max(1, winH);

                    net.minecraft.world.phys.Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
                    org.joml.Vector3f look = mc.gameRenderer.getMainCamera().getLookVector();
                    org.joml.Vector3f up = mc.gameRenderer.getMainCamera().getUpVector();
                    org.joml.Vector3f left = mc.gameRenderer.getMainCamera().getLeftVector();

                    double fovDegrees = mc.options.fov().get();
                    double fovRad = Math.toRadians(fovDegrees);
                    double aspect = winW / Math.max(1, winH);
                    double tanHalfFov = Math.tan(fovRad / 2.0);

                    // The camera exposes a left vector, so screen-right is its negative, hence the
                    // negated x. Offsets scale with tan(fov / 2), about 0.70 for a 70-degree FOV,
                    // and x is also scaled by the aspect ratio.
                    double rayX = -ndcX * tanHalfFov * aspect;
                    double rayY = ndcY * tanHalfFov;

                    double dirX = look.x + left.x * rayX + up.x * rayY;
                    double dirY = look.y + left.y * rayX + up.y * rayY;
                    double dirZ = look.z + left.z * rayX + up.z * rayY;
                    net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(dirX, dirY, dirZ).normalize();

                    // Mouse rays reach 500 blocks. With no block hit, the far end becomes the hit
                    // point.
                    net.minecraft.world.phys.Vec3 end = camPos.add(dir.scale(500.0));

                    net.minecraft.world.phys.BlockHitResult bHit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                            camPos, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));

                    net.minecraft.world.phys.Vec3 hitPos = (bHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK)
                            ? bHit.getLocation()
                            : end;
                    // The target defaults to Terrain, or null without a workspace, even when the
                    // ray hits nothing.
                    com.garroTo.roblox.instance.Instance target = (dm.getWorkspace() != null) ? dm.getWorkspace().getTerrain() : null;

                    // Mirrored mobs, padded by 0.3 blocks, override the block hit only when
                    // nearer, and the target then becomes the mob's torso. Dummies are not tested
                    // here.
                    double closestDistSq = hitPos.distanceToSqr(camPos);
                    for (MinecraftMobModel mob : syncedMobs.values()) {
                        if (mob.getEntity() != null && mob.getEntity().isAlive()) {
                            net.minecraft.world.phys.AABB box = mob.getEntity().getBoundingBox().inflate(0.3);
                            java.util.Optional<net.minecraft.world.phys.Vec3> clip = box.clip(camPos, end);
                            if (clip.isPresent()) {
                                double distSq = clip.get().distanceToSqr(camPos);
                                if (distSq < closestDistSq) {
                                    closestDistSq = distSq;
                                    hitPos = clip.get();
                                    target = mob.getTorso();
                                }
                            }
                        }
                    }

                    mouse.setHit(new CFrame(hitPos.x / scale, hitPos.y / scale, hitPos.z / scale));
                    mouse.setTarget(target);
                }
            }

            // WeldSolver runs on each DataModel's workspace after the root CFrame is set, so it
            // works from this frame's root pose. Each DataModel's Players service is refreshed in
            // the same pass.
            for (com.garroTo.roblox.services.DataModel adm : com.garroTo.client.ScriptExecutionManager.getAllDataModels()) {
                if (adm != null && adm.getWorkspace() != null) {
                    com.garroTo.roblox.instance.WeldSolver.solve(adm.getWorkspace());
                }
                syncMinecraftPlayers(adm, mc);
            }

            // Send the local R6 frame state for replication
            com.garroTo.client.replication.FDReplicationManager.captureAndSendLocalFrame();
        }

        // REMOTE R6 PLAYERS INTERPOLATION
        if (mc.level != null) {
            // Remote players without replicated state are posed from their vanilla entity. Their
            // velocity is derived the same way as for the local rig, position and body yaw are
            // interpolated by partial tick, and their character's welds are solved.
            float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
            double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
            for (Player p : mc.level.players()) {
                // The local player is skipped because its rig was posed above.
                if (mc.player != null && p.getUUID().equals(mc.player.getUUID())) continue;
                // Players with a replicated remote state are driven by the replication manager instead
                if (com.garroTo.client.replication.FDReplicationManager.getRemoteState(p.getUUID()) != null) continue;
                
                com.garroTo.client.animation.R6Rig otherRig = com.garroTo.client.animation.RigSyncManager.getRig(p.getUUID());
                if (otherRig != null && otherRig.humanoidRootPart != null) {
                    net.minecraft.world.phys.Vec3 oVel = p.getDeltaMovement();
                    double ohDist = Math.sqrt(oVel.x * oVel.x + oVel.z * oVel.z);
                    com.garroTo.roblox.instance.Humanoid oHum = otherRig.character != null ? otherRig.character.findFirstChildOfClass(com.garroTo.roblox.instance.Humanoid.class) : null;
                    double oWs = oHum != null ? oHum.getWalkSpeed() : 16.0;

                    double orx = 0.0, orz = 0.0;
                    if (ohDist > 0.002) {
                        double factor = (ohDist / 0.1) * oWs;
                        orx = (oVel.x / ohDist) * factor;
                        orz = (oVel.z / ohDist) * factor;
                    }
                    // Remote rigs use setVelocity with the same WalkSpeed scaling and the factor
                    // of 50 on the vertical part.
                    otherRig.humanoidRootPart.setVelocity(new Vector3(orx, oVel.y * 50.0, orz));

                    double opx = net.minecraft.util.Mth.lerp(pt, p.xo, p.getX());
                    double opy = net.minecraft.util.Mth.lerp(pt, p.yo, p.getY()) + 1.08;
                    double opz = net.minecraft.util.Mth.lerp(pt, p.zo, p.getZ());
                    float oyaw = net.minecraft.util.Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
                    float oyawRad = (float) Math.toRadians(-oyaw + 180.0f);

                    // The root pose uses the same 1.08 lift and yaw conversion as the local rig.
                    CFrame oRootCF = new CFrame(opx / scale, opy / scale, opz / scale).mul(CFrame.angles(0, oyawRad, 0));
                    otherRig.humanoidRootPart.setCFrame(oRootCF);
                    
                    if (otherRig.character != null) {
                        com.garroTo.roblox.instance.WeldSolver.solve(otherRig.character);
                    }
                }
            }
        }

        // Mob mirroring runs every second frame. It prefers the script screen's DataModel and
        // falls back to the explorer's idle DataModel.
        if (mc.level != null && mc.player != null && frameCounter % 2 == 0) {
            com.garroTo.roblox.services.DataModel activeDm = com.garroTo.client.gui.ScriptBuilderScreen.getClientDataModel();
            if (activeDm == null) {
                activeDm = WorkspaceExplorerView.getIdleFallbackDm();
            }
            if (activeDm != null && activeDm.getWorkspace() != null) {
                syncNearbyEntities(activeDm.getWorkspace(), mc.level, mc.player);
            }
        }

        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.05 so a stall does not make scripts or parts jump; a
        // 200 ms hitch counts as 0.05.
        double dt = Math.min((now - lastTimeNanos) / 1.0e9, 0.05);
        lastTimeNanos = now;

        // A step of 0.0001 s or less becomes 0.016 s, so the update calls never get a zero step.
        double frameDt = dt > 0.0001 ? dt : 0.016;
        // Each session's VM is advanced before its loose parts move, and both use the same step.
        for (com.garroTo.client.ScriptExecutionManager.PlayerSession session : com.garroTo.client.ScriptExecutionManager.getSessions()) {
            if (session.vm != null) {
                session.vm.update(frameDt);
            }
            if (session.dataModel != null) {
                simulateWorldParts(session.dataModel.getWorkspace(), frameDt);
            }
        }

        // Tick dummies with the frame dt
        com.garroTo.client.dummy.DummyManager.update(frameDt);

        // Replication Interpolation step
        com.garroTo.client.replication.FDReplicationManager.updateInterpolation(frameDt);

        // Applied last, after scripts have run, so WalkSpeed and BodyVelocity changes made this
        // frame reach the player's movement. This is skipped when there is no local rig or
        // character.
        if (mc.player != null && rig != null && rig.character != null) {
            com.garroTo.roblox.instance.Humanoid hum = rig.character.findFirstChildOfClass("Humanoid") instanceof com.garroTo.roblox.instance.Humanoid h ? h : null;
            applyWalkSpeed(mc.player, hum);
            applyPlayerVelocity(mc.player, rig);
        }
    }

    /**
     * Reconciles a DataModel's Players service with the players the client knows of. Names come
     * from the local player, the connection's online list and the loaded level. Each unknown name
     * gets a new Player with its UUID hash as user id, plus its rig's character if one exists.
     * Known players without a character get one once their rig appears. Players whose name was not
     * seen in this call are removed, except the local player.
     */
    public static void syncMinecraftPlayers(com.garroTo.roblox.services.DataModel dm, Minecraft mc) {
        if (dm == null || dm.getPlayers() == null || mc == null) return;
        com.garroTo.roblox.services.Players playersService = dm.getPlayers();
        java.util.Set<String> activeNames = new java.util.HashSet<>();

        if (mc.player != null) {
            String localName = mc.player.getScoreboardName();
            activeNames.add(localName);
            // The local Player is created once and kept; later calls do not rename or replace it.
            if (playersService.getLocalPlayer() == null) {
                com.garroTo.roblox.services.Player lp = new com.garroTo.roblox.services.Player(localName);
                lp.setUserId(mc.player.getUUID().hashCode());
                playersService.setLocalPlayer(lp);
            }
        }

        if (mc.getConnection() != null) {
            for (net.minecraft.client.multiplayer.PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                if (info.getProfile() == null || info.getProfile().getName() == null) continue;
                String pName = info.getProfile().getName();
                activeNames.add(pName);

                com.garroTo.roblox.services.Player existing = null;
                for (com.garroTo.roblox.services.Player pl : playersService.getPlayers()) {
                    // Names are matched ignoring case, so an online-list entry and a level entity
                    // with the same name share one Player.
                    if (pl.getName().equalsIgnoreCase(pName)) {
                        existing = pl;
                        break;
                    }
                }

                if (existing == null) {
                    com.garroTo.roblox.services.Player np = new com.garroTo.roblox.services.Player(pName);
                    np.setUserId(info.getProfile().getId().hashCode());
                    com.garroTo.client.animation.R6Rig rig = com.garroTo.client.animation.RigSyncManager.getRig(info.getProfile().getId());
                    if (rig != null && rig.character != null) {
                        np.setCharacter(rig.character);
                    }
                    playersService.addPlayer(np);
                } else if (existing.getCharacter() == null) {
                    com.garroTo.client.animation.R6Rig rig = com.garroTo.client.animation.RigSyncManager.getRig(info.getProfile().getId());
                    if (rig != null && rig.character != null) {
                        existing.setCharacter(rig.character);
                    }
                }
            }
        }

        // Level players go through the same lookup, so a name already added from the online list
        // is found rather than duplicated.
        if (mc.level != null) {
            for (Player p : mc.level.players()) {
                String pName = p.getScoreboardName();
                activeNames.add(pName);

                com.garroTo.roblox.services.Player existing = null;
                for (com.garroTo.roblox.services.Player pl : playersService.getPlayers()) {
                    if (pl.getName().equalsIgnoreCase(pName)) {
                        existing = pl;
                        break;
                    }
                }

                if (existing == null) {
                    com.garroTo.roblox.services.Player np = new com.garroTo.roblox.services.Player(pName);
                    np.setUserId(p.getUUID().hashCode());
                    com.garroTo.client.animation.R6Rig rig = com.garroTo.client.animation.RigSyncManager.getRig(p.getUUID());
                    if (rig != null && rig.character != null) {
                        np.setCharacter(rig.character);
                    }
                    playersService.addPlayer(np);
                } else if (existing.getCharacter() == null) {
                    com.garroTo.client.animation.R6Rig rig = com.garroTo.client.animation.RigSyncManager.getRig(p.getUUID());
                    if (rig != null && rig.character != null) {
                        existing.setCharacter(rig.character);
                    }
                }
            }
        }

        // Removals are gathered first and applied after the loop, so the players list is not
        // changed while it is being iterated.
        java.util.List<com.garroTo.roblox.services.Player> toRemove = new java.util.ArrayList<>();
        for (com.garroTo.roblox.services.Player pl : playersService.getPlayers()) {
            if (pl != playersService.getLocalPlayer() && !activeNames.contains(pl.getName())) {
                toRemove.add(pl);
            }
        }
        for (com.garroTo.roblox.services.Player pl : toRemove) {
            playersService.removePlayer(pl);
        }
    }

    /**
     * Fixed id for the walk-speed modifier. applyWalkSpeed uses it to find, replace or remove the
     * one modifier it adds, and clearPlayerWalkSpeed uses it to drop that modifier.
     */
    private static final net.minecraft.resources.ResourceLocation WALKSPEED_MODIFIER_ID = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "roblox_walkspeed");

    /**
     * Removes the walk-speed modifier so movement speed comes only from the other modifiers. Does
     * nothing for a null player or a missing attribute.
     */
    public static void clearPlayerWalkSpeed(net.minecraft.client.player.LocalPlayer player) {
        if (player == null) return;
        net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(WALKSPEED_MODIFIER_ID);
        }
    }

    /**
     * Maps Humanoid WalkSpeed onto the player's movement speed attribute as one additive transient
     * modifier. The target is 0.1 * WalkSpeed / 16, and the modifier is target - 0.1. WalkSpeed 32
     * adds 0.1 and 8 adds -0.05. WalkSpeed 16, also the default without a Humanoid, gives 0, which
     * removes the modifier.
     */
    private static void applyWalkSpeed(net.minecraft.client.player.LocalPlayer player, com.garroTo.roblox.instance.Humanoid humanoid) {
        if (player == null) return;
        net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;

        double ws = humanoid != null ? humanoid.getWalkSpeed() : 16.0;
        double targetSpeed = 0.1 * (ws / 16.0);
        double baseSpeed = 0.1;
        double delta = targetSpeed - baseSpeed;

        net.minecraft.world.entity.ai.attributes.AttributeModifier existingMod = speedAttr.getModifier(WALKSPEED_MODIFIER_ID);
        // Deltas within 0.001 of zero are treated as the default speed.
        if (Math.abs(delta) > 0.001) {
            // The modifier is replaced only when its amount differs by more than 0.0001, so an
            // unchanged WalkSpeed does not re-add it every frame.
            if (existingMod == null || Math.abs(existingMod.amount() - delta) > 0.0001) {
                speedAttr.removeModifier(WALKSPEED_MODIFIER_ID);
                speedAttr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        WALKSPEED_MODIFIER_ID,
                        delta,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE
                ));
            }
        } else {
            if (existingMod != null) {
                speedAttr.removeModifier(WALKSPEED_MODIFIER_ID);
            }
        }
    }

    /**
     * Lets BodyVelocity movers on the rig's root part or torso push the player. The velocities of
     * all movers found are summed, and maxForce is taken per axis as the largest. An axis is
     * driven only when its max force is positive and the summed velocity on it exceeds 0.01;
     * otherwise the current motion on that axis is kept.
     */
    private static void applyPlayerVelocity(net.minecraft.client.player.LocalPlayer player, com.garroTo.client.animation.R6Rig rig) {
        if (player == null || rig == null) return;

        Vector3 bvVel = Vector3.ZERO;
        Vector3 maxF = Vector3.ZERO;
        boolean hasBv = false;

        if (rig.humanoidRootPart != null) {
            for (com.garroTo.roblox.instance.Instance child : rig.humanoidRootPart.getChildren()) {
                if (child instanceof com.garroTo.roblox.instance.BodyMovers.BodyVelocity bv) {
                    bvVel = bvVel.add(bv.velocity);
                    maxF = new Vector3(Math.max(maxF.x, bv.maxForce.x), Math.max(maxF.y, bv.maxForce.y), Math.max(maxF.z, bv.maxForce.z));
                    hasBv = true;
                }
            }
        }
        if (rig.torso != null) {
            for (com.garroTo.roblox.instance.Instance child : rig.torso.getChildren()) {
                if (child instanceof com.garroTo.roblox.instance.BodyMovers.BodyVelocity bv) {
                    bvVel = bvVel.add(bv.velocity);
                    maxF = new Vector3(Math.max(maxF.x, bv.maxForce.x), Math.max(maxF.y, bv.maxForce.y), Math.max(maxF.z, bv.maxForce.z));
                    hasBv = true;
                }
            }
        }

        if (hasBv) {
            net.minecraft.world.phys.Vec3 cur = player.getDeltaMovement();
            // Converted with the 0.018 factor, with horizontal clamped to ±4 and vertical to ±2.5.
            // For example, a summed x of 300 gives 5.4, which is clamped to 4.
            double vx = (maxF.x > 0 && Math.abs(bvVel.x) > 0.01) ? Math.max(-4.0, Math.min(4.0, bvVel.x * 0.018)) : cur.x;
            double vy = (maxF.y > 0 && Math.abs(bvVel.y) > 0.01) ? Math.max(-2.5, Math.min(2.5, bvVel.y * 0.018)) : cur.y;
            double vz = (maxF.z > 0 && Math.abs(bvVel.z) > 0.01) ? Math.max(-4.0, Math.min(4.0, bvVel.z * 0.018)) : cur.z;

            // If every max force is zero, the movers are ignored entirely.
            if (maxF.x > 0 || maxF.y > 0 || maxF.z > 0) {
                player.setDeltaMovement(vx, vy, vz);
                player.hasImpulse = true;
            }
        }
    }

    /**
     * Moves unanchored parts in a workspace by simple integration and checks every part for
     * touches. Each part's velocity, plus the velocities of its BodyVelocity children, is applied
     * for dt. A block in the path stops the part at the hit point, zeroes its velocity, anchors it
     * and fires Touched with Terrain.
     */
    private static void simulateWorldParts(Workspace workspace, double dt) {
        if (workspace == null) return;

        java.util.List<Part> parts = new java.util.ArrayList<>();
        collectDynamicParts(workspace, parts);

        Minecraft mc = Minecraft.getInstance();
        for (Part p : parts) {
            if (!p.isAnchored()) {
                Vector3 vel = p.getVelocity();
                // Check for attached BodyMovers
                for (com.garroTo.roblox.instance.Instance child : p.getChildren()) {
                    if (child instanceof com.garroTo.roblox.instance.BodyMovers.BodyVelocity bv) {
                        vel = vel.add(bv.velocity);
                    }
                }

                // Speeds of 0.01 or less leave the part in place. For example, velocity (10, 0, 0)
                // with dt 0.05 moves the part 0.5 units along x.
                if (vel.magnitude() > 0.01) {
                    Vector3 oldPos = p.getPosition();
                    Vector3 step = vel.mul(dt);
                    Vector3 newPos = oldPos.add(step);
                    p.setPosition(newPos);

                    // The segment from the old to the new position is cast against block
                    // colliders. A hit means the part reached a solid block during this step.
                    if (mc.level != null) {
                        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
                        net.minecraft.world.phys.Vec3 s = new net.minecraft.world.phys.Vec3(oldPos.x * scale, oldPos.y * scale, oldPos.z * scale);
                        net.minecraft.world.phys.Vec3 e = new net.minecraft.world.phys.Vec3(newPos.x * scale, newPos.y * scale, newPos.z * scale);
                        net.minecraft.world.phys.BlockHitResult bHit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                                s, e, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
                        if (bHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                            p.setPosition(new Vector3(bHit.getLocation().x / scale, bHit.getLocation().y / scale, bHit.getLocation().z / scale));
                            p.setVelocity(Vector3.ZERO);
                            // Anchoring on impact makes later frames skip this part's movement, so
                            // a landed part stays put until something unanchors it.
                            p.setAnchored(true);
                            p.touched.fireInstance(workspace.getTerrain());
                        }
                    }
                }
            }

            // Collision detection via Touched events (Roblox-like)
            if (mc != null && mc.level != null) {
                // Overlap checks run for anchored parts too, so resting parts keep reporting
                // contacts.
                checkPartTouchedOverlap(p, workspace, mc);
            }
        }
    }

    /**
     * Fires the part's Touched event for each thing its box overlaps: solid terrain, mirrored
     * mobs, dummies, and remote players with a rig. It fires on every call while the overlap
     * lasts, which from simulateWorldParts means once per frame per contact.
     */
    private static void checkPartTouchedOverlap(com.garroTo.roblox.instance.Part p, Workspace workspace, net.minecraft.client.Minecraft mc) {
        if (p == null || mc == null || mc.level == null) return;

        com.garroTo.roblox.math.Vector3 pos = p.getPosition();
        com.garroTo.roblox.math.Vector3 sz = p.getSize();
        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
        // Half extents come from the part size in blocks with a floor of 0.15, so a tiny or
        // zero-size part still gets a box 0.3 blocks across.
        double hx = Math.max(0.15, (sz.x * scale) / 2.0);
        double hy = Math.max(0.15, (sz.y * scale) / 2.0);
        double hz = Math.max(0.15, (sz.z * scale) / 2.0);

        double cx = pos.x * scale;
        double cy = pos.y * scale;
        double cz = pos.z * scale;
        net.minecraft.world.phys.AABB partAABB = new net.minecraft.world.phys.AABB(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);

        if (workspace.getTerrain() != null) {
            // Every block cell the box covers is scanned. Any block that is neither air nor liquid
            // counts, and Touched fires once no matter how many such blocks there are.
            net.minecraft.core.BlockPos minPos = net.minecraft.core.BlockPos.containing(partAABB.minX, partAABB.minY, partAABB.minZ);
            net.minecraft.core.BlockPos maxPos = net.minecraft.core.BlockPos.containing(partAABB.maxX, partAABB.maxY, partAABB.maxZ);
            boolean hitSolid = false;
            for (net.minecraft.core.BlockPos bpos : net.minecraft.core.BlockPos.betweenClosed(minPos, maxPos)) {
                net.minecraft.world.level.block.state.BlockState state = mc.level.getBlockState(bpos);
                if (!state.isAir() && !state.liquid()) {
                    hitSolid = true;
                    break;
                }
            }
            if (hitSolid) {
                p.touched.fireInstance(workspace.getTerrain());
            }
        }

        for (MinecraftMobModel mob : syncedMobs.values()) {
            if (mob.getEntity() != null && mob.getEntity().isAlive()) {
                // Mob boxes are padded by 0.3 blocks, as in mouse targeting, and the touching part
                // reported is the torso, or else the root.
                net.minecraft.world.phys.AABB mobBox = mob.getEntity().getBoundingBox().inflate(0.3);
                if (mobBox.intersects(partAABB)) {
                    p.touched.fireInstance(mob.getTorso() != null ? mob.getTorso() : mob.getHumanoidRootPart());
                }
            }
        }

        for (com.garroTo.client.dummy.DummyManager.Dummy dummy : com.garroTo.client.dummy.DummyManager.getAllDummies()) {
            if (dummy.rig != null && !dummy.isDead && dummy.rig.character != null) {
                // A part parented directly to the dummy's character is skipped, so a dummy's own
                // parts do not touch it.
                if (p.getParent() == dummy.rig.character) continue;
                net.minecraft.world.phys.AABB dBox = dummy.getAABB().inflate(0.3);
                if (dBox.intersects(partAABB)) {
                    p.touched.fireInstance(dummy.rig.torso != null ? dummy.rig.torso : dummy.rig.humanoidRootPart);
                }
            }
        }

        for (net.minecraft.world.entity.player.Player remotePlayer : mc.level.players()) {
            // A remote player counts only when it has a rig with a character, and a part parented
            // directly to that character is skipped.
            if (mc.player != null && remotePlayer.getUUID().equals(mc.player.getUUID())) continue;
            net.minecraft.world.phys.AABB pBox = remotePlayer.getBoundingBox().inflate(0.3);
            if (pBox.intersects(partAABB)) {
                com.garroTo.client.animation.R6Rig otherRig = com.garroTo.client.animation.RigSyncManager.getRig(remotePlayer.getUUID());
                if (otherRig != null && otherRig.character != null && p.getParent() != otherRig.character) {
                    p.touched.fireInstance(otherRig.torso != null ? otherRig.torso : otherRig.humanoidRootPart);
                }
            }
        }
    }

    /**
     * Walks the tree depth-first, parent before children, and appends every Part in the subtree,
     * anchored or not. The caller decides which of them move.
     */
    private static void collectDynamicParts(com.garroTo.roblox.instance.Instance current, java.util.List<Part> out) {
        if (current == null) return;
        if (current instanceof Part p) {
            out.add(p);
        }
        for (com.garroTo.roblox.instance.Instance child : current.getChildren()) {
            collectDynamicParts(child, out);
        }
    }

    /**
     * Returns the live map itself, so callers see later syncs and their own changes affect this
     * class.
     */
    public static java.util.Map<java.util.UUID, MinecraftMobModel> getSyncedMobs() {
        return syncedMobs;
    }

    /**
     * Keeps syncedMobs matched to living non-player entities within 48 blocks of the player's box.
     * New entities get a MinecraftMobModel parented to the workspace. Known ones get their entity
     * reference, parent, position and health refreshed. A known one is revived if it was marked
     * dead and is now alive with health above zero. Entries no longer in range are handled by the
     * removal pass at the end.
     */
    private static void syncNearbyEntities(Workspace workspace, net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.player.LocalPlayer player) {
        if (workspace == null || level == null || player == null) return;
        double radius = 48.0;
        net.minecraft.world.phys.AABB aabb = player.getBoundingBox().inflate(radius);
        java.util.List<net.minecraft.world.entity.LivingEntity> nearby = level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                aabb,
                (e) -> !(e instanceof net.minecraft.world.entity.player.Player) && !e.isRemoved()
        );

        java.util.Set<java.util.UUID> current = new java.util.HashSet<>();
        for (net.minecraft.world.entity.LivingEntity e : nearby) {
            current.add(e.getUUID());
            MinecraftMobModel model = syncedMobs.get(e.getUUID());
            if (model == null) {
                // A new model is parented but not positioned or health-synced until its next pass,
                // two frames later.
                model = new MinecraftMobModel(e);
                model.setParent(workspace);
                syncedMobs.put(e.getUUID(), model);
            } else {
                // The entity reference is replaced on each pass, so the model follows whichever
                // instance currently has that UUID.
                model.setEntity(e);
                if (e.isAlive() && e.getHealth() > 0 && model.isDead) {
                    model.isDead = false;
                    model.deathTime = 0;
                }
                if (model.getParent() != workspace) {
                    model.setParent(workspace);
                }
                model.updatePosition();
                model.syncHealthFromEntity();
            }
        }

        // Entities out of range are marked dead and removed after 8 seconds
        syncedMobs.entrySet().removeIf(entry -> {
            // The first missed pass stamps the time. The entry is destroyed and removed once more
            // than 8000 ms have passed, so a mob that returns sooner keeps its model.
            MinecraftMobModel model = entry.getValue();
            if (!current.contains(entry.getKey())) {
                if (!model.isDead) {
                    model.isDead = true;
                    model.deathTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - model.deathTime > 8000) {
                    model.destroy();
                    return true;
                }
                return false;
            }
            return false;
        });
    }

    /**
     * Destroys every mirror model before emptying the map; the clear command calls this.
     */
    public static void clearSyncedMobs() {
        for (MinecraftMobModel model : syncedMobs.values()) {
            model.destroy();
        }
        syncedMobs.clear();
    }

    /**
     * Hides the vanilla model of any entity tagged RobloxDummy, or whose custom name contains
     * "dummy" in any case, by cancelling its render. This covers the zombie spawned by the g/d
     * command.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRenderLivingPre(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        if (entity == null) return;

        if (entity.getTags().contains("RobloxDummy") ||
            (entity.getCustomName() != null && entity.getCustomName().getString().toLowerCase().contains("dummy"))) {
            event.setCanceled(true);
        }
    }

    /**
     * Handles key events in the world; nothing happens while any screen is open or when there is
     * no player. F6, F7, F8 and the shift-lock binding return after acting, so those presses never
     * reach scripts. Other keys that map to a string fire the Mouse KeyDown or KeyUp signal. It
     * uses the local player's session DataModel and VM when one exists, otherwise the script
     * screen's.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onKeyInput(net.neoforged.neoforge.client.event.InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null) return;

        int key = event.getKey();
        int action = event.getAction();

        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F6 && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            // After toggling, the cursor state is recomputed at once and the new mode is shown on
            // the action bar.
            RobloxCameraMode.setEnabled(!RobloxCameraMode.isEnabled());
            RobloxCameraMode.updateCursorState(mc);
            if (mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§6[Roblox]§r Camera Mode: " + (RobloxCameraMode.isEnabled() ? "§aRoblox (Free Cursor / Hold Right-Click Orbit)" : "§cMinecraft (Locked Crosshair)")), true);
            }
            return;
        }

        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F7 && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            RobloxCameraMode.toggleShiftLockSide();
            return;
        }

        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F8 && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            mc.setScreen(new ScriptBuilderScreen());
            return;
        }

        if (com.garroTo.client.camera.RobloxCameraController.KEY_SHIFTLOCK.matches(key, event.getScanCode()) && action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            RobloxCameraMode.toggleShiftLock();
            return;
        }

        com.garroTo.client.ScriptExecutionManager.PlayerSession localSession = mc.player != null ? com.garroTo.client.ScriptExecutionManager.getSession(mc.player.getUUID()) : null;
        DataModel dm = localSession != null ? localSession.dataModel : ScriptBuilderScreen.getClientDataModel();
        // Dispatch stops quietly if any link is missing: DataModel, Players, VM, Lua state, local
        // Player or Mouse.
        if (dm == null || dm.getPlayers() == null) return;
        LuaVM vm = localSession != null ? localSession.vm : ScriptBuilderScreen.getClientVM();
        if (vm == null || vm.getState() == null) return;

        org.squiddev.cobalt.LuaState state = vm.getState();
        com.garroTo.roblox.services.Player localPlayer = dm.getPlayers().getLocalPlayer();
        if (localPlayer == null || localPlayer.getMouse() == null) return;

        com.garroTo.roblox.services.Mouse mouse = localPlayer.getMouse();
        String k = mapGlfwKeyToString(key);
        // Key repeats are neither press nor release, so holding a key fires KeyDown once.
        if (k != null) {
            if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
                mouse.keyDown.fire(state, org.squiddev.cobalt.ValueFactory.valueOf(k));
            } else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
                mouse.keyUp.fire(state, org.squiddev.cobalt.ValueFactory.valueOf(k));
            }
        }
    }

    /**
     * On a vanilla attack, a dummy hit by a 4.5-block ray along the look direction takes 25
     * damage, with the look vector as the direction. The vanilla attack is cancelled, but the hand
     * still swings.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onInteractKey(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isAttack()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null || mc.player == null) return;

            net.minecraft.world.phys.Vec3 eyePos = mc.player.getEyePosition();
            net.minecraft.world.phys.Vec3 look = mc.player.getLookAngle();
            com.garroTo.client.dummy.DummyManager.Dummy hitDummy = com.garroTo.client.dummy.DummyManager.raycastDummy(eyePos, look, 4.5);
            if (hitDummy != null) {
                event.setCanceled(true);
                event.setSwingHand(true);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // Melee attack dummy
                hitDummy.takeDamage(25.0, look);
            }
        }
    }

    /**
     * Handles raw mouse buttons in the world. It covers the free-cursor dummy hit, GUI click
     * dispatch, the Mouse Button1 signals and the right-click orbit state.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onMouseButton(net.neoforged.neoforge.client.event.InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null) return;

        int button = event.getButton();
        int action = event.getAction();
        boolean isPress = (action == org.lwjgl.glfw.GLFW.GLFW_PRESS);

        // Classic attack check for dummies (button 0 = left click)
        if (isPress && button == 0 && RobloxCameraMode.isEnabled() && !mc.options.getCameraType().isFirstPerson() && !RobloxCameraMode.isShiftLock()) {
            // A left press on a dummy within 4.5 blocks deals 20 damage here when the click is
            // cancelled below; otherwise the interaction handler deals the attack.
            net.minecraft.world.phys.Vec3 eyePos = mc.player.getEyePosition();
            net.minecraft.world.phys.Vec3 look = mc.player.getLookAngle();
            com.garroTo.client.dummy.DummyManager.Dummy hitDummy = com.garroTo.client.dummy.DummyManager.raycastDummy(eyePos, look, 4.5);
            if (hitDummy != null) {
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // Melee attack dummy
                hitDummy.takeDamage(20.0, look);
            }
        }

        // 1. Gather target MOUSE service
        com.garroTo.client.ScriptExecutionManager.PlayerSession localSession = mc.player != null ? com.garroTo.client.ScriptExecutionManager.getSession(mc.player.getUUID()) : null;
        // Uses the same DataModel and VM selection as onKeyInput. Because these returns come
        // first, the click cancel and the right-click orbit state below are updated only when a
        // DataModel, VM, local Player and Mouse all exist.
        DataModel dm = localSession != null ? localSession.dataModel : ScriptBuilderScreen.getClientDataModel();
        if (dm == null || dm.getPlayers() == null) return;
        LuaVM vm = localSession != null ? localSession.vm : ScriptBuilderScreen.getClientVM();
        if (vm == null || vm.getState() == null) return;
        
        org.squiddev.cobalt.LuaState state = vm.getState();
        com.garroTo.roblox.services.Player localPlayer = dm.getPlayers().getLocalPlayer();
        if (localPlayer == null || localPlayer.getMouse() == null) return;
        
        com.garroTo.roblox.services.Mouse mouse = localPlayer.getMouse();

        // 2. Identify mouse coords
        double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
        
        // 3. GUI Click Dispatch
        // The click is still forwarded to the Mouse below, whether a GUI element took it or not.
        com.garroTo.client.gui.ScreenGuiRenderer.dispatchMouseClick(mouseX, mouseY, button, isPress);

        // 4. 3D Interaction / Mouse Button Press
        if (button == 0) {
            // In free-cursor mode the left click is cancelled so the vanilla attack does not also
            // run; other modes let it through.
            if (RobloxCameraMode.isEnabled() && !mc.options.getCameraType().isFirstPerson() && !RobloxCameraMode.isShiftLock()) {
                event.setCanceled(true);
            }
            if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
                mouse.button1Down.fire(state);
            } else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
                mouse.button1Up.fire(state);
            }
        } else if (button == 1) {
            // Right-click hold is tracked for camera orbiting, and the cursor state is refreshed
            // on press and release.
            if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
                RobloxCameraMode.setRightClickHeld(true);
            } else if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
                RobloxCameraMode.setRightClickHeld(false);
            }
            RobloxCameraMode.updateCursorState(mc);
        }
    }

    /**
     * Turns a GLFW key code into the string passed to KeyDown and KeyUp. A-Z become lowercase
     * letters, 0-9 become digit characters and space becomes a space. A set of control, arrow and
     * modifier keys get fixed one-character codes, and the listed punctuation keys give
     * themselves. Any other key returns null, so it fires nothing.
     */
    private static String mapGlfwKeyToString(int key) {
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_A && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_Z) {
            // Relies on GLFW codes for A to Z, and for 0 to 9, being consecutive, so GLFW_KEY_C
            // maps to 'c'.
            return String.valueOf((char) ('a' + (key - org.lwjgl.glfw.GLFW.GLFW_KEY_A)));
        }
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_0 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9) {
            return String.valueOf((char) ('0' + (key - org.lwjgl.glfw.GLFW.GLFW_KEY_0)));
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) return " ";
        return switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER -> "\r";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> "\t";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> "\b";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> String.valueOf('\u001B');
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> String.valueOf('\u0014');
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> String.valueOf('\u0013');
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> String.valueOf('\u0011');
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> String.valueOf('\u0012');
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT -> "0";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL -> "2";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT -> "4";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_COMMA -> ",";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS -> "-";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PERIOD -> ".";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH -> "/";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SEMICOLON -> ";";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL -> "=";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_BRACKET -> "[";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_BRACKET -> "]";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_APOSTROPHE -> "'";
            default -> null;
        };
    }

    /**
     * Scales damage to the local player by the rig Humanoid's MaxHealth and mirrors it onto the
     * Humanoid. The divisor is MaxHealth / 100 with a floor of 1, and the Humanoid loses five
     * times the scaled amount, stopping at zero. With MaxHealth 200 and 10 incoming, the player
     * takes 5 and the Humanoid loses 25.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The event carries the server's copy of the player, so the two are matched by UUID.
        if (mc.player != null && event.getEntity().getUUID().equals(mc.player.getUUID())) {
            R6Rig rig = RigSyncManager.getLocalRig();
            if (rig != null && rig.humanoid != null) {
                double maxH = rig.humanoid.getMaxHealth();
                // A MaxHealth at or below 100 leaves the vanilla damage unchanged.
                double healthScaleFactor = Math.max(1.0, maxH / 100.0);
                float scaledAmount = (float) (event.getAmount() / healthScaleFactor);
                event.setAmount(scaledAmount);
                double robloxDmg = event.getAmount() * 5.0;
                rig.humanoid.setHealth(Math.max(0, rig.humanoid.getHealth() - robloxDmg));
            }
        }
    }

    /**
     * Plays the death sound when the dying entity has the local player's UUID.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && event.getEntity().getUUID().equals(mc.player.getUUID())) {
            com.garroTo.client.audio.SoundManager.getInstance().playOofSound();
        }
    }

    /**
     * Intercepts chat typed on this client. It blocks emotes, handles the g/ and c/ commands, and
     * passes the remaining messages to scripts. Commands are matched on the trimmed, lowercased
     * text, and each command cancels the message and returns.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientChat(net.neoforged.neoforge.client.event.ClientChatEvent event) {
        String msg = event.getMessage();
        if (msg == null || msg.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        String trimmed = msg.trim();
        String lower = trimmed.toLowerCase();

        // 0. Block Vanilla /emote
        boolean isEmote = msg.startsWith("/e ") || msg.startsWith("/emote ") || msg.equals("/e") || msg.equals("/emote");
        // Emote messages are cancelled but not returned from, so they still fire Chatted below.
        if (isEmote) {
            event.setCanceled(true);
        }

        // 1. G/D: Spawn Dummy
        boolean isDummyCommand = lower.equals("g/d") || lower.equals("g/dummy") ||
                                 lower.equals("c/d") || lower.equals("c/dummy") ||
                                 lower.startsWith("g/d ") || lower.startsWith("g/dummy ");
        // Spawning needs an integrated server. In multiplayer the confirmation still prints, but
        // no entity is created.
        if (isDummyCommand) {
            event.setCanceled(true);
            if (mc.player != null) {
                net.minecraft.world.phys.Vec3 look = mc.player.getLookAngle();
                // Spawns 3 blocks ahead along the horizontal part of the look vector, at the
                // player's height.
                net.minecraft.world.phys.Vec3 spawnPos = mc.player.position().add(look.x * 3.0, 0.0, look.z * 3.0);

                IntegratedServer srv = mc.getSingleplayerServer();
                if (srv != null) {
                    // The entity is created on the server thread, where that server's level is
                    // updated.
                    srv.execute(() -> {
                        net.minecraft.server.level.ServerLevel sLevel = srv.getLevel(mc.player.level().dimension());
                        if (sLevel != null) {
                            Zombie dummyZombie = new Zombie(sLevel);
                            dummyZombie.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
                            // The zombie faces back toward the player. AI and sound are off and it
                            // is persistent, so it stands still and does not despawn.
                            dummyZombie.setYRot(mc.player.getYRot() + 180.0f);
                            dummyZombie.setNoAi(true);
                            dummyZombie.setSilent(true);
                            dummyZombie.setBaby(false);
                            dummyZombie.setCustomName(net.minecraft.network.chat.Component.literal("Dummy"));
                            dummyZombie.setCustomNameVisible(true);
                            dummyZombie.setPersistenceRequired();
                            dummyZombie.setCanPickUpLoot(false);
                            // The tag and the "Dummy" name let onRenderLivingPre hide it and let
                            // the clear command find it.
                            dummyZombie.addTag("RobloxDummy");
                            // A stone button fills the head slot, with a zero drop chance so it is
                            // never dropped.
                            dummyZombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.STONE_BUTTON));
                            dummyZombie.setDropChance(EquipmentSlot.HEAD, 0.0f);
                            sLevel.addFreshEntity(dummyZombie);
                        }
                    });
                }
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§d[SB] §aSpawned Dummy §7(Mob Entity)"), false);
            }
            return;
        }

        // 2. G/C: Clear Workspace & Dummies
        boolean isClearCommand = lower.equals("g/c") || lower.equals("g/clean") ||
                                 lower.equals("c/c") || lower.equals("c/clean") ||
                                 lower.equals("clear/");
        // Clearing discards tagged or dummy-named non-player living entities on the integrated
        // server. Then, on the client, it empties the mirror models, the dummies, every session
        // workspace and the idle fallback workspace, and stops all sounds. The client steps run
        // even without an integrated server.
        if (isClearCommand) {
            event.setCanceled(true);
            IntegratedServer srv = mc.getSingleplayerServer();
            if (srv != null && mc.player != null) {
                srv.execute(() -> {
                    net.minecraft.server.level.ServerLevel sLevel = srv.getLevel(mc.player.level().dimension());
                    if (sLevel != null) {
                        for (Entity e : sLevel.getAllEntities()) {
                            if (e instanceof net.minecraft.world.entity.LivingEntity le) {
                                if (e instanceof Player) continue;
                                if (e.getTags().contains("RobloxDummy") ||
                                    (le.getCustomName() != null && le.getCustomName().getString().toLowerCase().contains("dummy"))) {
                                    le.discard();
                                }
                            }
                        }
                    }
                });
            }
            clearSyncedMobs();
            com.garroTo.client.dummy.DummyManager.clearAllDummies();

            for (com.garroTo.client.ScriptExecutionManager.PlayerSession session : com.garroTo.client.ScriptExecutionManager.getSessions()) {
                if (session.dataModel != null && session.dataModel.getWorkspace() != null) {
                    session.dataModel.getWorkspace().clearAllChildren();
                }
            }
            if (WorkspaceExplorerView.getIdleFallbackDm() != null) {
                WorkspaceExplorerView.getIdleFallbackDm().getWorkspace().clearAllChildren();
            }

            com.garroTo.client.audio.SoundManager.getInstance().stopAll();

            if (mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§d[SB] §eWorkspace and dummies cleared."), false);
            }
            return;
        }

        // 3. G/R: Reset Character to Vanilla State
        boolean isResetCommand = lower.equals("g/r") || lower.equals("g/reset") || lower.equals("c/r") || lower.equals("c/reset");
        // Reset hands everything to ScriptBuilderScreen.resetClient.
        if (isResetCommand) {
            event.setCanceled(true);
            com.garroTo.client.gui.ScriptBuilderScreen.resetClient();
            if (mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§d[SB] §fCharacter reset to vanilla."), false);
            }
            return;
        }

        // 4. G/K: Kill Character
        boolean isKillCommand = lower.equals("g/k") || lower.equals("g/kill") || lower.equals("c/k") || lower.equals("c/kill");
        if (isKillCommand) {
            event.setCanceled(true);
            R6Rig rig = RigSyncManager.getLocalRig();
            // Kill sets the rig Humanoid's health to zero; with no rig or Humanoid, it resets the
            // client instead.
            if (rig != null && rig.humanoid != null) {
                rig.humanoid.setHealth(0.0);
            } else {
                com.garroTo.client.gui.ScriptBuilderScreen.resetClient();
            }
            if (mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§d[SB] §cCharacter killed."), false);
            }
            return;
        }

        // 5. G/Help: Commands Chat guide
        boolean isHelpCommand = lower.equals("g/help") || lower.equals("c/help") || lower.equals("g/cmds") || lower.equals("c/cmds");
        // Prints the command list to this client's chat only.
        if (isHelpCommand) {
            event.setCanceled(true);
            if (mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§6=== Void Script Builder Commands ==="), false);
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§e g/d §7- Spawn an animated R6 Dummy (runs OldR6Animate.luau)"), false);
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§e g/c §7- Clear Workspace (parts, effects, dummies)"), false);
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§e g/r §7- Reset character state to vanilla"), false);
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§e g/k §7- Kill local character"), false);
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("§6====================================="), false);
            }
            return;
        }

        // Other chat messages can be dispatched to players and fire chatted event
        for (com.garroTo.client.ScriptExecutionManager.PlayerSession session : com.garroTo.client.ScriptExecutionManager.getSessions()) {
            // Messages that are not commands fire Chatted on each session's local Player, with the
            // message as typed and a null Lua state.
            if (session.dataModel != null && session.dataModel.getPlayers() != null) {
                com.garroTo.roblox.services.Player localPlayer = session.dataModel.getPlayers().getLocalPlayer();
                if (localPlayer != null) {
                    localPlayer.chatted.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(msg));
                }
            }
        }
    }

    /**
     * When the client player object is replaced, such as on respawn, the client script state is
     * reset.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onPlayerClone(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.Clone event) {
        com.garroTo.client.gui.ScriptBuilderScreen.resetClient();
    }

    /**
     * Leaving a world or server also resets the client script state.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        com.garroTo.client.gui.ScriptBuilderScreen.resetClient();
    }
}
