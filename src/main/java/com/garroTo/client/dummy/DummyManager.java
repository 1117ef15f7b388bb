/*
 * Each practice dummy exists twice: as a client-side RemotePlayer added to the Minecraft level,
 * and as an R6Rig character in the active DataModel's workspace with its own LuaVM running an
 * animate script. spawnDummy builds both halves and stores the pair in ACTIVE_DUMMIES. update,
 * called with a frame delta, then copies the entity's position, yaw and health onto the rig,
 * detects death, and tears a dummy down eight seconds after it dies. Damage can start on either
 * side. Minecraft hits go through takeDamage or triggerHurt and lower entity health, which update
 * maps onto the humanoid. A drop in humanoid health fires healthChanged, whose listener calls
 * triggerHurt.
 */
package com.garroTo.client.dummy;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.instance.WeldSolver;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.Player;
import com.garroTo.runtime.LuaVM;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.squiddev.cobalt.Varargs;

public class DummyManager {

    /**
     * Bundles one dummy's linked objects: the Minecraft entity, the rig, the Lua VM and an
     * optional Players entry, plus its death state.
     */
    public static class Dummy {
        public final int id;
        public final UUID uuid;
        public final String name;
        public final RemotePlayer entity;
        public final R6Rig rig;
        public final LuaVM vm;
        /**
         * Set only by update once the entity stops being alive; every damage path returns early
         * when it is true.
         */
        public boolean isDead = false;
        /**
         * Milliseconds from System.currentTimeMillis, compared against 8000 in update to decide
         * when to remove the dummy.
         */
        public long deathTime = 0;
        /** The dummy's entry in the Players service, if it got one. */
        public Player player;

        // Last seen humanoid health, used to detect damage
        private double lastKnownHealth = 100.0;

        /**
         * Connects a healthChanged listener so that Lua-side health drops also play the hurt
         * effects on the Minecraft entity.
         */
        public Dummy(int id, UUID uuid, String name, RemotePlayer entity, R6Rig rig, LuaVM vm) {
            this.id = id;
            this.uuid = uuid;
            this.name = name;
            this.entity = entity;
            this.rig = rig;
            this.vm = vm;
            
            // Without a humanoid no listener is connected, and lastKnownHealth keeps its initial
            // 100.
            if (rig != null && rig.humanoid != null) {
                this.lastKnownHealth = rig.humanoid.getHealth();
                rig.humanoid.healthChanged.connect((Consumer<Varargs>) args -> {
                    double curH = rig.humanoid.getHealth();
                    // Only decreases count as damage; a heal just moves the baseline. For example,
                    // 100 falling to 75 calls triggerHurt(25).
                    if (curH < lastKnownHealth) {
                        double dmg = lastKnownHealth - curH;
                        triggerHurt(dmg);
                    }
                    // Stored after every change, so the next event measures its drop from the
                    // newest value.
                    lastKnownHealth = curH;
                });
            }
        }

        /**
         * Falls back to a zero-size box at the origin when there is no entity; raycastDummy skips
         * entity-less dummies before it calls this.
         */
        public AABB getAABB() {
            if (entity != null) {
                return entity.getBoundingBox();
            }
            // An empty box cannot be hit by the inflated clip in raycastDummy only because that
            // path is never reached without an entity.
            return new AABB(0, 0, 0, 0, 0, 0);
        }

        /**
         * Plays the sound and scales Roblox damage into vanilla health. It does not touch humanoid
         * health; update later copies the lowered entity health back onto the humanoid.
         */
        public void triggerHurt(double amount) {
            if (isDead) return;
            
            // Play OOF sound
            com.garroTo.client.audio.SoundManager.getInstance().playOofSound();
            
            // Trigger visual hit animation on Minecraft Entity
            if (this.entity != null) {
                // MaxHealth damage takes all 20 vanilla HP, which inverts the mapping in update.
                double maxHealth = rig != null && rig.humanoid != null ? rig.humanoid.getMaxHealth() : 100.0;
                // With MaxHealth 100, 25 damage becomes 25 * 20 / 100 = 5 vanilla HP.
                float mcDamage = (float) (amount * 20.0 / maxHealth);
                // Clamped at zero so entity health never goes negative; update's death check reads
                // entity.isAlive().
                this.entity.setHealth(Math.max(0.0f, this.entity.getHealth() - mcDamage));
                // Ten ticks of hurt time drive the entity's red flash and hurt tilt.
                this.entity.hurtDuration = 10;
                this.entity.hurtTime = 10;
                try {
                    // Any error from the hurt animation is swallowed, so the sound and health
                    // change already applied stay in place.
                    this.entity.animateHurt(0.0f);
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Runs the hurt effects first, then adds a push to the entity's current velocity.
         */
        public void takeDamage(double amount, net.minecraft.world.phys.Vec3 knockbackDir) {
            if (isDead) return;
            
            triggerHurt(amount);
            
            // Apply Minecraft knockback (drag/slide)
            if (this.entity != null && knockbackDir != null && knockbackDir.lengthSqr() > 0.0001) {
                net.minecraft.world.phys.Vec3 norm = knockbackDir.normalize();
                // Only the horizontal direction is used, and the upward push is always 0.25. For
                // example, (3, 0, 4) normalizes to (0.6, 0, 0.8) and adds (0.27, 0.25, 0.36).
                this.entity.setDeltaMovement(this.entity.getDeltaMovement().add(norm.x * 0.45, 0.25, norm.z * 0.45));
            }
        }
    }

    /**
     * Keyed by the counter id. A concurrent map lets update remove entries through its iterator
     * while other methods read the values.
     */
    private static final Map<Integer, Dummy> ACTIVE_DUMMIES = new ConcurrentHashMap<>();
    /**
     * Rig cache keyed by UUID; spawnDummy does not use it and registers its rigs through
     * RigSyncManager instead.
     */
    private static final Map<UUID, R6Rig> DUMMY_RIGS = new ConcurrentHashMap<>();
    /**
     * Only ever incremented, even across clearAllDummies, so ids and names keep counting up.
     */
    private static int dummyCounter = 0;

    /**
     * computeIfAbsent builds a rig only the first time a UUID is seen; later names are ignored,
     * and a null name becomes "Dummy".
     */
    public static R6Rig getOrCreateDummyRig(UUID id, String name) {
        return DUMMY_RIGS.computeIfAbsent(id, k -> new R6Rig(name != null ? name : "Dummy"));
    }

    /**
     * Returns the map's live values view, so the contents change as dummies are spawned or
     * removed.
     */
    public static Collection<Dummy> getAllDummies() {
        return ACTIVE_DUMMIES.values();
    }

    private static net.minecraft.resources.ResourceLocation cachedDummySkin = null;

    /**
     * Tries a PNG in a Downloads folder, then the bundled resource, and registers the first one
     * found as a DynamicTexture under one fixed id. The result is cached, including the
     * last-resort location, so a file added later is not picked up.
     */
    public static net.minecraft.resources.ResourceLocation getDummySkin() {
        if (cachedDummySkin != null) return cachedDummySkin;
        try {
            java.io.File skinFile = new java.io.File("D:/Downloads/template_dummy.png");
            // If the first location is missing, the same file name is looked up under the user's
            // home Downloads folder.
            if (!skinFile.exists()) {
                String userHome = System.getProperty("user.home");
                skinFile = new java.io.File(userHome, "Downloads/template_dummy.png");
            }
            
            // A missing or unreadable file falls through to the bundled resource, because the
            // catch below swallows all errors.
            if (skinFile.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(skinFile)) {
                    com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
                    
                    net.minecraft.client.renderer.texture.DynamicTexture texture = new net.minecraft.client.renderer.texture.DynamicTexture(image);
                    net.minecraft.resources.ResourceLocation skinId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "dummy_skin_dyn");
                    net.minecraft.client.Minecraft.getInstance().getTextureManager().register(skinId, texture);
                    cachedDummySkin = skinId;
                    return cachedDummySkin;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        
        try {
            try (java.io.InputStream in = DummyManager.class.getResourceAsStream("/assets/scriptbuilder/textures/skins/dummy.png")) {
                // getResourceAsStream gives null when the resource is absent, and the code then
                // drops to the plain resource location.
                if (in != null) {
                    com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
                    
                    net.minecraft.client.renderer.texture.DynamicTexture texture = new net.minecraft.client.renderer.texture.DynamicTexture(image);
                    net.minecraft.resources.ResourceLocation skinId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "dummy_skin_dyn");
                    net.minecraft.client.Minecraft.getInstance().getTextureManager().register(skinId, texture);
                    cachedDummySkin = skinId;
                    return cachedDummySkin;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        
        // This location names the texture path directly rather than a registered dynamic texture,
        // and it is cached as well, so loading is not retried.
        cachedDummySkin = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/skins/dummy.png");
        return cachedDummySkin;
    }

    /**
     * Compares by identity against the seven named rig parts of every dummy in the map, dead ones
     * included until they are removed.
     */
    public static boolean isAnyDummyLimb(Part part) {
        if (part == null) return false;
        for (Dummy d : ACTIVE_DUMMIES.values()) {
            if (d.rig != null) {
                if (part == d.rig.humanoidRootPart || part == d.rig.torso || part == d.rig.head ||
                    part == d.rig.rightArm || part == d.rig.leftArm ||
                    part == d.rig.rightLeg || part == d.rig.leftLeg) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-syncs all active dummies into the provided workspace.
     */
    public static void syncDummiesToWorkspace(com.garroTo.roblox.instance.Instance targetWorkspace) {
        if (targetWorkspace == null) return;
        for (Dummy dummy : ACTIVE_DUMMIES.values()) {
            // Dead dummies are skipped, so a dying character is not moved into the new workspace.
            if (dummy.rig != null && dummy.rig.character != null && !dummy.isDead) {
                dummy.rig.character.setParent(targetWorkspace);
            }
        }
    }

    /**
     * Returns the dummy whose enlarged box the eye ray enters first, or null if none is hit.
     */
    public static Dummy raycastDummy(net.minecraft.world.phys.Vec3 eyePos, net.minecraft.world.phys.Vec3 viewDir, double reach) {
        // The ray runs from eyePos to eyePos + viewDir * reach, so a non-unit viewDir stretches or
        // shortens the reach.
        net.minecraft.world.phys.Vec3 end = eyePos.add(viewDir.scale(reach));
        Dummy closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Dummy dummy : ACTIVE_DUMMIES.values()) {
            if (dummy.isDead || dummy.entity == null) continue;
            
            // Create a slightly inflated bounding box to make clicking easier
            net.minecraft.world.phys.AABB box = dummy.getAABB().inflate(0.35d);
            // clip gives the point where the segment enters the box.
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = box.clip(eyePos, end);
            if (hit.isPresent()) {
                // Squared distances are enough to pick the nearest hit, since their order matches
                // the real distances.
                double dist = eyePos.distanceToSqr(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = dummy;
                }
            }
        }
        return closest;
    }

    public static Dummy spawnDummy(Vec3 mcPos, float yawDegrees) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level nothing is spawned and the counter is left unchanged.
        if (mc.level == null) return null;

        dummyCounter++;
        int id = dummyCounter;
        // The first dummy is named "Dummy", the second "Dummy_2", and so on.
        String dummyName = (id == 1) ? "Dummy" : "Dummy_" + id;
        UUID dummyId = UUID.randomUUID();

        // Spawn a RemotePlayer in the Minecraft world
        GameProfile profile = new GameProfile(dummyId, dummyName);
        RemotePlayer entity = new RemotePlayer(mc.level, profile);
        entity.setPos(mcPos.x, mcPos.y, mcPos.z);
        entity.setYRot(yawDegrees);
        entity.setXRot(0f);
        // The previous-rotation fields are set as well, so the first frames do not interpolate
        // from a zero rotation.
        entity.yRotO = yawDegrees;
        entity.xRotO = 0f;
        entity.setHealth(20f); // full health
        mc.level.addEntity(entity);

        // Initialize Roblox R6 Rig
        R6Rig rig = new R6Rig(dummyName);
        
        // Register the rig with RigSyncManager
        com.garroTo.client.animation.RigSyncManager.setRig(dummyId, rig);
        // Same conversion as in update: block coordinates become studs and are raised 3 studs
        // above the entity's feet.
        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
        double rx = mcPos.x / scale;
        double ry = (mcPos.y / scale) + 3.0;
        double rz = mcPos.z / scale;
        // Yaw is negated and turned by 180 degrees. For example, yaw 90 gives 90 degrees, or pi/2
        // radians, about Y.
        double rad = Math.toRadians(-yawDegrees + 180.0);
        CFrame baseCF = new CFrame(rx, ry, rz).mul(CFrame.angles(0, rad, 0));
        rig.humanoidRootPart.setCFrame(baseCF);
        // Root and torso share one CFrame; WeldSolver then places the limbs from the welds.
        rig.torso.setCFrame(baseCF);

        // Get active DataModel, falling back to the idle one when none is active
        DataModel worldDm = com.garroTo.client.gui.ScriptBuilderScreen.getClientDataModel();
        // getIdleFallbackDm can also return null, in which case the rig is left unparented and no
        // Players entry is made.
        if (worldDm == null) {
            worldDm = com.garroTo.client.gui.WorkspaceExplorerView.getIdleFallbackDm();
        }
        
        // Stays null without a Players service, and removePlayerEntry then does nothing.
        Player rbxPlayer = null;
        if (worldDm != null) {
            if (worldDm.getWorkspace() != null) {
                rig.character.setParent(worldDm.getWorkspace());
            }
            if (worldDm.getPlayers() != null) {
                rbxPlayer = new Player(dummyName);
                rbxPlayer.setCharacter(rig.character);
                worldDm.getPlayers().addPlayer(rbxPlayer);
            }
        }

        // Set up separate execution wrapper DataModel for Dummy
        DataModel dummyDm = new DataModel(false);

        // Load OldR6Animate script and execute it inside a separate LuaVM
        String animateScriptCode = loadAnimateScriptCode();
        // Parented under the character so that script.Parent in the animate code resolves to the
        // figure.
        com.garroTo.roblox.instance.Instance animateScript = new com.garroTo.roblox.instance.Instance("LocalScript");
        animateScript.setName("Animate");
        animateScript.setParent(rig.character);
        
        LuaVM vm = null;
        // The built-in fallback is never empty, but a found file may be, in which case the dummy
        // has no VM.
        if (!animateScriptCode.isEmpty()) {
            try {
                // Runs on its own wrapper DataModel rather than the workspace's one.
                vm = new LuaVM(dummyDm, animateScript);
                vm.executeScript(animateScriptCode, "OldR6Animate_" + dummyName);
            } catch (Throwable t) {
                System.err.println("[DummyManager] Failed to start OldR6Animate for " + dummyName + ": " + t.getMessage());
            }
        }

        // Built after the rig has its humanoid, so the constructor's health listener is attached.
        Dummy dummy = new Dummy(id, dummyId, dummyName, entity, rig, vm);
        dummy.player = rbxPlayer;
        ACTIVE_DUMMIES.put(id, dummy);

        if (rig.character != null) {
            // One weld pass right away so the limbs sit on the new root before the first update.
            WeldSolver.solve(rig.character);
        }

        return dummy;
    }

    /**
     * Each dummy's teardown runs in its own try, so one failure stops only that dummy's remaining
     * steps. The map is emptied afterwards in every case.
     */
    public static void clearAllDummies() {
        Minecraft mc = Minecraft.getInstance();
        for (Dummy dummy : ACTIVE_DUMMIES.values()) {
            try {
                if (dummy.entity != null && mc.level != null) {
                    mc.level.removeEntity(dummy.entity.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                }
                if (dummy.vm != null) {
                    dummy.vm.cleanup();
                }
                if (dummy.rig != null && dummy.rig.character != null) {
                    dummy.rig.character.destroy();
                }
                removePlayerEntry(dummy);
                com.garroTo.client.animation.RigSyncManager.setRig(dummy.uuid, null);
            } catch (Throwable ignored) {}
        }
        ACTIVE_DUMMIES.clear();
    }

    /** Drops the dummy's entry from the Players service it was added to. */
    private static void removePlayerEntry(Dummy dummy) {
        // The entry is removed only if it still sits under a Players service.
        if (dummy.player != null && dummy.player.getParent() instanceof com.garroTo.roblox.services.Players players) {
            players.removePlayer(dummy.player);
        }
    }

    /**
     * For each dummy, in order: drop it if it has no rig, reparent it, check for death, sync
     * transform and health, remove it after eight seconds dead, solve welds, then step its VM.
     */
    public static void update(double dt) {
        // Returns early with no dummies, which skips the DataModel lookup.
        if (ACTIVE_DUMMIES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();

        // Resolve the active DataModel, falling back to the idle one
        DataModel activeDm = com.garroTo.client.gui.ScriptBuilderScreen.getClientDataModel();
        if (activeDm == null) {
            activeDm = com.garroTo.client.gui.WorkspaceExplorerView.getIdleFallbackDm();
        }
        Instance currentWorkspace = activeDm != null ? activeDm.getWorkspace() : null;

        Iterator<Map.Entry<Integer, Dummy>> it = ACTIVE_DUMMIES.entrySet().iterator();
        while (it.hasNext()) {
            Dummy dummy = it.next().getValue();
            // A dummy without a rig or character cannot be synced or removed from the world, so
            // only its VM is cleaned up.
            if (dummy.rig == null || dummy.rig.character == null) {
                // Corrupted dummy, cleanup
                if (dummy.vm != null) dummy.vm.cleanup();
                it.remove();
                continue;
            }

            // Ensure parent is matched with current active world
            if (currentWorkspace != null && dummy.rig.character.getParent() != currentWorkspace && !dummy.isDead) {
                dummy.rig.character.setParent(currentWorkspace);
            }

            // Death state checks
            if (dummy.entity != null) {
                // Once isDead is set, this branch keeps running but the inner block runs only
                // once.
                if (!dummy.entity.isAlive() || dummy.isDead) {
                    if (!dummy.isDead) {
                        dummy.isDead = true;
                        dummy.deathTime = System.currentTimeMillis();
                        // Play death sound
                        com.garroTo.client.audio.SoundManager.getInstance().playOofSound();
                        // Force 0 HP
                        if (dummy.rig.humanoid != null) {
                            // isDead is already true here, so the healthChanged listener's
                            // triggerHurt returns without a second sound.
                            dummy.rig.humanoid.setHealth(0.0);
                        }
                    }
                } else {
                    // Sync rig CFrame from living RemotePlayer pos & yaw
                    Vec3 pos = dummy.entity.position();
                    float yaw = dummy.entity.getYRot();
                    
                    double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
                    double rx = pos.x / scale;
                    double ry = (pos.y / scale) + 3.0;
                    double rz = pos.z / scale;
                    
                    // Uses the same yaw-to-radians rule as spawnDummy, so both agree on facing.
                    double rad = Math.toRadians(-yaw + 180.0);
                    CFrame baseCF = new CFrame(rx, ry, rz).mul(CFrame.angles(0, rad, 0));
                    
                    dummy.rig.humanoidRootPart.setCFrame(baseCF);
                    dummy.rig.torso.setCFrame(baseCF);
                    
                    // Sync Roblox Humanoid HP from the MC entity's HP
                    if (dummy.rig.humanoid != null) {
                        float mcHp = dummy.entity.getHealth();
                        // Map MC HP [0, 20] to Roblox HP [0, MaxHealth]
                        double robloxHp = (mcHp / 20.0f) * dummy.rig.humanoid.getMaxHealth();
                        // The 0.5 threshold avoids rewriting health, and firing healthChanged,
                        // every frame over rounding differences. The write is no damage, so the
                        // listener's baseline moves first.
                        if (Math.abs(dummy.rig.humanoid.getHealth() - robloxHp) > 0.5) {
                            dummy.lastKnownHealth = robloxHp;
                            dummy.rig.humanoid.setHealth(robloxHp);
                        }
                    }
                }
            }

            // Remove dummy 8 seconds after death
            if (dummy.isDead && (System.currentTimeMillis() - dummy.deathTime) > 8000) {
                if (dummy.entity != null && mc.level != null) {
                    mc.level.removeEntity(dummy.entity.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                }
                if (dummy.vm != null) {
                    dummy.vm.cleanup();
                }
                if (dummy.rig.character != null) {
                    dummy.rig.character.destroy();
                }
                removePlayerEntry(dummy);
                com.garroTo.client.animation.RigSyncManager.setRig(dummy.uuid, null);
                // Removal goes through the iterator, so the loop continues with the next entry.
                it.remove();
                continue;
            }

            // Run per-frame weld updates
            if (dummy.rig.character != null) {
                // Runs after the root CFrame sync, so the limbs follow this frame's position; dead
                // dummies still get this until they are removed.
                WeldSolver.solve(dummy.rig.character);
            }

            // Update dummy's private Lua engine loop
            if (dummy.vm != null) {
                // dt is passed unchanged to the dummy's VM, which advances its scheduled Lua work.
                dummy.vm.update(dt);
            }
        }
    }

    /**
     * Kept as a no-op hook.
     */
    public static void renderDummies(Vec3 camPos, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Dummies are RemotePlayers rendered by Minecraft itself, so nothing to draw here
    }

    /**
     * Returns the first existing file among the working-directory paths, then the bundled
     * resource, then a small built-in loop that swings both shoulders in opposite directions.
     */
    private static String loadAnimateScriptCode() {
        try {
            // Check local directories
            File[] searchLocations = {
                new File("scripts/OldR6Animate.luau"),
                new File("Scripts/OldR6Animate.luau"),
                new File("scripts/OldR6Animate.lua"),
                new File("scripts/Animate.luau")
            };
            for (File f : searchLocations) {
                // Directories with these names are skipped; only regular files are read.
                if (f.exists() && f.isFile()) {
                    return Files.readString(f.toPath(), StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable ignored) {}

        // Check resources
        try {
            try (java.io.InputStream in = DummyManager.class.getResourceAsStream("/assets/scriptbuilder/scripts/OldR6Animate.luau")) {
                if (in != null) {
                    // The whole resource is read and decoded as UTF-8.
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable ignored) {}

        // Static fallback: a simple shoulder sway loop
        return "local Figure = script.Parent\n" +
               "local Torso = Figure:WaitForChild('Torso')\n" +
               "local RightShoulder = Torso:WaitForChild('Right Shoulder')\n" +
               "local LeftShoulder = Torso:WaitForChild('Left Shoulder')\n" +
               "while Figure.Parent ~= nil do\n" +
               "    local _, t = wait(0.1)\n" +
               "    local wave = 0.1 * math.sin(t)\n" +
               "    RightShoulder.DesiredAngle = wave\n" +
               "    LeftShoulder.DesiredAngle = -wave\n" +
               "end\n";
    }
}
