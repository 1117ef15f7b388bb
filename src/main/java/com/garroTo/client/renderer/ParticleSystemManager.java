/*
 * Simulates particle emitters from the Roblox-style instance model and draws each live particle as
 * a camera-facing textured quad. A single shared instance keeps per-emitter state in a map.
 * updateAndRender is called each frame with the currently active emitters: it drops state for
 * emitters that are gone, spawns new particles from the rate accumulator and pending bursts, and
 * integrates drag, acceleration and rotation. It then emits four vertices per visible particle.
 * Textures come from the asset cache or fall back to a lazily built radial sprite.
 */
package com.garroTo.client.renderer;

import com.garroTo.roblox.instance.Attachment;
import com.garroTo.roblox.instance.Effects;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.ColorSequence;
import com.garroTo.roblox.math.NumberSequence;
import com.garroTo.roblox.math.Vector3;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Simulates and renders Roblox ParticleEmitter instances as camera-facing billboards
 * with velocity, drag, acceleration, and per-particle sequence envelopes.
 */
public class ParticleSystemManager {
    
    /**
     * Eagerly created singleton, so all callers share one emitter-state map and one random
     * generator.
     */
    private static final ParticleSystemManager INSTANCE = new ParticleSystemManager();
    
    public static ParticleSystemManager getInstance() {
        return INSTANCE;
    }

    // Dynamic small radial particle texture
    private static ResourceLocation BLANK_PARTICLE_TEX = null;
    /**
     * Builds the fallback sprite on the first call and caches its location in the static field.
     * Each pixel's alpha falls off with distance from the centre as (1 - dist)^2. For example,
     * pixel (7,7) lies about 0.094 from the centre and gets alpha about 209, while corner pixels
     * have a distance above 1 and get alpha 0. Pixels are white, so vertex color alone tints the
     * sprite. If building or registering throws, the field is overwritten with the vanilla generic
     * particle location, which is then returned on every later call.
     */
    public static ResourceLocation getBlankParticleTexture() {
        if (BLANK_PARTICLE_TEX == null) {
            try {
                BLANK_PARTICLE_TEX = ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/particle_radial.png");
                com.mojang.blaze3d.platform.NativeImage img = new com.mojang.blaze3d.platform.NativeImage(com.mojang.blaze3d.platform.NativeImage.Format.RGBA, 16, 16, false);
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        // Dividing by 7.5 maps pixel centres 0 and 15 to -1 and 1, so the falloff
                        // reaches zero at the image edges.
                        double dx = (x - 7.5) / 7.5;
                        double dy = (y - 7.5) / 7.5;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        double alpha = Math.clamp(1.0 - dist, 0.0, 1.0);
                        int a = (int)(alpha * alpha * 255.0);
                        int color = (a << 24) | 0x00FFFFFF;
                        img.setPixelRGBA(x, y, color);
                    }
                }
                net.minecraft.client.Minecraft.getInstance().getTextureManager().register(BLANK_PARTICLE_TEX, new net.minecraft.client.renderer.texture.DynamicTexture(img));
            } catch (Throwable t) {
                BLANK_PARTICLE_TEX = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/particle/generic_0.png");
            }
        }
        return BLANK_PARTICLE_TEX;
    }

    /**
     * One spawned particle. Position and velocity are in world studs, or in the parent part's
     * object space when lockedToPart is set and parentPart is non-null. Sequences and physics
     * values are taken from the emitter at spawn time, so later reassignment of the emitter's
     * fields leaves existing particles unchanged.
     */
    public static final class LiveParticle {
        public Vector3 pos;
        public Vector3 vel;
        public float age;
        public float maxAge;
        public float rot;
        public float rotSpeed;
        public float colorEnvelopeOffset;
        public float sizeEnvelopeOffset;
        public float transEnvelopeOffset;
        public float squashEnvelopeOffset;
        
        public ColorSequence colorSeq;
        public NumberSequence sizeSeq;
        public NumberSequence transSeq;
        public NumberSequence squashSeq;
        public double lightEmission;
        public double drag;
        public Vector3 accel;
        
        public boolean lockedToPart;
        public Part parentPart;
        public String texture;
        public double zOffset;

        public LiveParticle(Vector3 pos, Vector3 vel, float maxAge, float rot, float rotSpeed,
                            float colorEnv, float sizeEnv, float transEnv, float squashEnv,
                            ColorSequence colorSeq, NumberSequence sizeSeq,
                            NumberSequence transSeq, NumberSequence squashSeq,
                            double lightEmission, double drag, Vector3 accel,
                            boolean lockedToPart, Part parentPart, String texture, double zOffset) {
            this.pos = pos;
            this.vel = vel;
            this.age = 0.0f;
            // The 0.02 s floor keeps age / maxAge finite in the render phase even for a zero or
            // negative lifetime. With dt 0.016 such a particle is drawn once and removed on the
            // next update.
            this.maxAge = Math.max(0.02f, maxAge);
            this.rot = rot;
            this.rotSpeed = rotSpeed;
            this.colorEnvelopeOffset = colorEnv;
            this.sizeEnvelopeOffset = sizeEnv;
            this.transEnvelopeOffset = transEnv;
            this.squashEnvelopeOffset = squashEnv;
            this.colorSeq = colorSeq;
            this.sizeSeq = sizeSeq;
            this.transSeq = transSeq;
            this.squashSeq = squashSeq;
            this.lightEmission = lightEmission;
            this.drag = drag;
            this.accel = accel;
            this.lockedToPart = lockedToPart;
            this.parentPart = parentPart;
            this.texture = texture;
            this.zOffset = zOffset;
        }
    }

    /**
     * Per-emitter runtime data: the live particles plus the fractional spawn count carried between
     * frames.
     */
    private static class EmitterState {
        final java.util.List<LiveParticle> particles = new java.util.ArrayList<>();
        double emitAccumulator = 0.0;
    }

    /**
     * An emitter's state survives only while it stays in the active list and has a parent;
     * updateAndRender removes it otherwise.
     */
    private final java.util.Map<Effects.ParticleEmitter, EmitterState> emitterStates = new java.util.concurrent.ConcurrentHashMap<>();
    private final Random rng = new Random();

    /**
     * Safely clears all runtime particle system simulation states.
     */
    public void clear() {
        emitterStates.clear();
    }

    /**
     * Retrieves the total number of active particle-sprites simulated across all emitters.
     */
    public int getActiveParticleCount() {
        int sum = 0;
        for (EmitterState s : emitterStates.values()) {
            sum += s.particles.size();
        }
        return sum;
    }

    /**
     * Advances the simulation of the given emitters for one frame (spawning, velocity, drag, acceleration)
     * and renders their particles as camera-facing textured quads with sequence-driven color, size and transparency.
     */
    public void updateAndRender(java.util.List<Effects.ParticleEmitter> activeEmitters, float dt,
                                 Vec3 camPos, PoseStack poseStack,
                                 MultiBufferSource.BufferSource bufferSource, Camera camera) {
        // Non-positive frame times, or ones above 0.2 s, are replaced with 0.016 s. This means one
        // long frame never spawns a large batch or moves particles a long way in a single step.
        if (dt <= 0.0f || dt > 0.2f) dt = 0.016f;

        // Drops the state, and with it all live particles, for emitters missing from this frame's
        // list or detached from their parent. A re-added emitter starts again with an empty list
        // and a zero accumulator.
        emitterStates.keySet().removeIf(e -> !activeEmitters.contains(e) || e.getParent() == null);

        for (Effects.ParticleEmitter emitter : activeEmitters) {
            // Parentless emitters are skipped here, matching the removal above, so no state is
            // created for them.
            if (emitter.getParent() == null) continue;

            EmitterState state = emitterStates.computeIfAbsent(emitter, k -> new EmitterState());

            Vector3 origin = Vector3.ZERO;
            com.garroTo.roblox.math.CFrame parentCF = com.garroTo.roblox.math.CFrame.IDENTITY;
            Part parentPart = null;
            Vector3 parentVel = Vector3.ZERO;

            // The origin and frame come from an Attachment's world transform or a Part's CFrame;
            // any other parent leaves the world origin with identity orientation. Velocity
            // inheritance and locking need a Part, which for an Attachment must be its direct
            // parent.
            if (emitter.getParent() instanceof Attachment att) {
                origin = att.getWorldPosition();
                parentCF = att.getWorldCFrame();
                if (att.getParent() instanceof Part p) {
                    parentPart = p;
                    parentVel = p.getVelocity();
                }
            } else if (emitter.getParent() instanceof Part part) {
                origin = part.getPosition();
                parentCF = part.getCFrame();
                parentPart = part;
                parentVel = part.getVelocity();
            }

            Vector3 normalLocal = getEmissionDirectionNormal(emitter.emissionDirection);

            int toSpawn = 0;
            if (emitter.enabled && emitter.rate > 0) {
                // Fractional spawns accumulate across frames. For example, rate 30 at dt 0.016
                // adds 0.48 per frame, so the third frame reaches 1.44, spawns one particle and
                // keeps 0.44.
                state.emitAccumulator += dt * emitter.rate;
                int count = (int) state.emitAccumulator;
                if (count > 0) {
                    toSpawn += count;
                    state.emitAccumulator -= count;
                }
            }
            
            // Requested bursts are consumed and reset to zero here, so each spawns once, and they
            // spawn even when the emitter is disabled.
            if (emitter.pendingBursts > 0) {
                toSpawn += emitter.pendingBursts;
                emitter.pendingBursts = 0;
            }
            
            // At most 64 spawns happen per emitter per frame. The surplus is lost, because the
            // accumulator and pendingBursts were already reduced.
            toSpawn = Math.min(toSpawn, 64);

            for (int i = 0; i < toSpawn; i++) {
                // Each range is sampled uniformly between min and max; swapped bounds still give
                // values between them, since the difference just turns negative.
                float life = (float) (emitter.lifetime.min + rng.nextDouble() * (emitter.lifetime.max - emitter.lifetime.min));
                float speed = (float) (emitter.speed.min + rng.nextDouble() * (emitter.speed.max - emitter.speed.min));
                float rot = (float) (emitter.rotation.min + rng.nextDouble() * (emitter.rotation.max - emitter.rotation.min));
                float rotSpd = (float) (emitter.rotSpeed.min + rng.nextDouble() * (emitter.rotSpeed.max - emitter.rotSpeed.min));

                // Envelope offsets are uniform in [-1, 1) per particle. The size and transparency
                // offsets are later passed to the sequence samplers, so particles from one emitter
                // vary within those envelopes.
                float colorEnv = (float) ((rng.nextDouble() * 2.0 - 1.0));
                float sizeEnv = (float) ((rng.nextDouble() * 2.0 - 1.0));
                float transEnv = (float) ((rng.nextDouble() * 2.0 - 1.0));
                float squashEnv = (float) ((rng.nextDouble() * 2.0 - 1.0));

                // Calculate angular spray inside spread angle bounding box
                double spreadX = Math.toRadians((rng.nextDouble() * 2.0 - 1.0) * (emitter.spreadAngle.x * 0.5));
                // Each spread component is uniform within half the configured angle on either
                // side. For example, a spread of 30 degrees gives angles between -15 and 15
                // degrees.
                double spreadY = Math.toRadians((rng.nextDouble() * 2.0 - 1.0) * (emitter.spreadAngle.y * 0.5));
                // The spread turns the direction about the two axes across it.
                com.garroTo.roblox.math.CFrame spreadRot = Math.abs(normalLocal.y) > 0.5 ? com.garroTo.roblox.math.CFrame.angles(spreadX, 0, spreadY)
                        : Math.abs(normalLocal.x) > 0.5 ? com.garroTo.roblox.math.CFrame.angles(0, spreadY, spreadX)
                        : com.garroTo.roblox.math.CFrame.angles(spreadX, spreadY, 0);

                // The spread is applied in the emitter's local frame, then the parent frame turns
                // the result into world space; unit() renormalizes after each rotation.
                Vector3 uLocal = spreadRot.pointToWorldSpace(normalLocal).unit();
                Vector3 uWorld = parentCF.vectorToWorldSpace(uLocal).unit();

                Vector3 initialVel = uWorld.mul(speed);

                // Add velocity inheritance factor
                if (emitter.velocityInheritance > 0.0) {
                    // Only positive factors add the parent's velocity, and parentVel stays zero
                    // when no Part was found.
                    initialVel = initialVel.add(parentVel.mul(emitter.velocityInheritance));
                }

                // A locked particle stores its position and velocity relative to the part and is
                // moved by the part's current CFrame at render time, so it follows the part after
                // spawning. Without a part it stays in world space.
                boolean locked = emitter.lockedToPart && parentPart != null;
                Vector3 spawnPos = locked ? parentPart.getCFrame().pointToObjectSpace(origin) : origin;
                // vectorToWorldSpace on the inverse frame rotates the world velocity into
                // part-local axes, matching the object-space spawn position.
                if (locked) initialVel = parentPart.getCFrame().inverse().vectorToWorldSpace(initialVel);
                // The particle keeps the emitter's flag together with parentPart. Rendering treats
                // it as locked only when parentPart is non-null, which agrees with the locked test
                // used for its stored coordinates.
                state.particles.add(new LiveParticle(spawnPos, initialVel, life, rot, rotSpd,
                        colorEnv, sizeEnv, transEnv, squashEnv,
                        emitter.color, emitter.size, emitter.transparency, emitter.squash,
                        emitter.lightEmission, emitter.drag, emitter.acceleration,
                        emitter.lockedToPart, parentPart, emitter.texture, emitter.zOffset));
            }

            // Particles spawned above are aged in this same frame, so each is advanced by dt
            // before it is first drawn.
            Iterator<LiveParticle> it = state.particles.iterator();
            while (it.hasNext()) {
                LiveParticle p = it.next();
                p.age += dt;
                // Removal goes through the iterator, so the walk over the ArrayList continues
                // without a ConcurrentModificationException.
                if (p.age >= p.maxAge) {
                    it.remove();
                    continue;
                }

                // Apply Drag
                double dragRatio = (p.drag > 0.0) ? Math.pow(2.0, -p.drag * dt) : 1.0;
                p.vel = p.vel.mul(dragRatio);

                // Apply Acceleration
                if (p.accel != null && p.accel != Vector3.ZERO) {
                    p.vel = p.vel.add(p.accel.mul(dt));
                }

                // Velocity is updated first and the position then advances with the new velocity.
                // Rotation is in degrees per second, since rendering converts rot with toRadians.
                p.pos = p.pos.add(p.vel.mul(dt));
                p.rot += p.rotSpeed * dt;
            }
        }

        // --- RENDER PHASE (Billboard Mode) ---
        final double scale = PartWorldRenderer.ROBLOX_STUD_TO_MC;
        // The camera's right and up vectors are the X and Y axes turned by the camera rotation, so
        // quads built from them always face the viewer.
        org.joml.Quaternionf camRot = camera.rotation();

        org.joml.Vector3f camRight = new org.joml.Vector3f(1.0f, 0.0f, 0.0f).rotate(camRot);
        org.joml.Vector3f camUp = new org.joml.Vector3f(0.0f, 1.0f, 0.0f).rotate(camRot);

        var mat = poseStack.last().pose();

        // After the removal above, the map holds only the emitters updated this frame.
        for (java.util.Map.Entry<Effects.ParticleEmitter, EmitterState> entry : emitterStates.entrySet()) {
            EmitterState state = entry.getValue();
            if (state.particles.isEmpty()) continue;

            for (LiveParticle p : state.particles) {
                // tRatio runs from 0 to 1 over the lifetime. Missing sequences fall back to white,
                // fully opaque and 1 stud.
                float tRatio = Math.clamp(p.age / p.maxAge, 0.0f, 1.0f);
                Color3 col = p.colorSeq != null ? p.colorSeq.sample(tRatio) : Color3.WHITE;
                float trans = p.transSeq != null ? p.transSeq.sample(tRatio, p.transEnvelopeOffset) : 0.0f;
                float sizeStuds = p.sizeSeq != null ? p.sizeSeq.sample(tRatio, p.sizeEnvelopeOffset) : 1.0f;
                // Size is held between 0.01 and 60 studs before it is scaled into world units.
                sizeStuds = Math.clamp(sizeStuds, 0.01f, 60.0f);
                float alpha = Math.clamp(1.0f - trans, 0.0f, 1.0f);

                // Nearly transparent particles are skipped without emitting any vertices.
                if (alpha <= 0.005f || sizeStuds <= 0.001f) continue;

                Vector3 worldPos = p.pos;
                // Locked particles are placed with the part's current CFrame, so they follow the
                // part as it moves.
                if (p.lockedToPart && p.parentPart != null) {
                    worldPos = p.parentPart.getCFrame().pointToWorldSpace(p.pos);
                }

                // Stud positions are scaled into world units and made relative to the camera
                // position, so the vertices sit in camera-relative space.
                double mcX = worldPos.x * scale - camPos.x;
                double mcY = worldPos.y * scale - camPos.y;
                double mcZ = worldPos.z * scale - camPos.z;

                float halfSize = (float) (sizeStuds * scale * 0.5);
                float r = col.r, g = col.g, b = col.b;

                ResourceLocation tex = resolveParticleTexture(p.texture);
                // The buffer is fetched per particle because particles of different emitters can
                // use different textures.
                VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucentCull(tex));

                float rad = (float) Math.toRadians(p.rot);
                float cos = (float) Math.cos(rad);
                float sin = (float) Math.sin(rad);

                // The camera right and up axes are turned by the particle's angle within the view
                // plane and scaled to half the size, so the corners lie at centre ± right ± up.
                float rXx = (camRight.x() * cos - camUp.x() * sin) * halfSize;
                float rXy = (camRight.y() * cos - camUp.y() * sin) * halfSize;
                float rXz = (camRight.z() * cos - camUp.z() * sin) * halfSize;

                float uXx = (camRight.x() * sin + camUp.x() * cos) * halfSize;
                float uXy = (camRight.y() * sin + camUp.y() * cos) * halfSize;
                float uXz = (camRight.z() * sin + camUp.z() * cos) * halfSize;

                int packedLight = 15728880;

                // Corners go bottom-left, bottom-right, top-right, top-left, with V flipped so
                // texture row 0 lands at the top. All four share the same color, alpha and light.
                consumer.addVertex(mat, (float)(mcX - rXx - uXx), (float)(mcY - rXy - uXy), (float)(mcZ - rXz - uXz))
                    .setColor(r, g, b, alpha).setUv(0, 1).setOverlay(0)
                    .setLight(packedLight).setNormal(0, 1, 0);

                consumer.addVertex(mat, (float)(mcX + rXx - uXx), (float)(mcY + rXy - uXy), (float)(mcZ + rXz - uXz))
                    .setColor(r, g, b, alpha).setUv(1, 1).setOverlay(0)
                    .setLight(packedLight).setNormal(0, 1, 0);

                consumer.addVertex(mat, (float)(mcX + rXx + uXx), (float)(mcY + rXy + uXy), (float)(mcZ + rXz + uXz))
                    .setColor(r, g, b, alpha).setUv(1, 0).setOverlay(0)
                    .setLight(packedLight).setNormal(0, 1, 0);

                consumer.addVertex(mat, (float)(mcX - rXx + uXx), (float)(mcY - rXy + uXy), (float)(mcZ - rXz + uXz))
                    .setColor(r, g, b, alpha).setUv(0, 0).setOverlay(0)
                    .setLight(packedLight).setNormal(0, 1, 0);
            }
        }
    }

    /**
     * Maps the direction name case-insensitively to a local unit normal; null or unrecognized
     * names fall back to +Y. "front" is -Z and "back" is +Z.
     */
    private static Vector3 getEmissionDirectionNormal(String dir) {
        if (dir == null) return Vector3.Y_AXIS;
        return switch (dir.toLowerCase()) {
            case "bottom" -> new Vector3(0, -1, 0);
            case "left" -> new Vector3(-1, 0, 0);
            case "right" -> new Vector3(1, 0, 0);
            case "front" -> new Vector3(0, 0, -1);
            case "back" -> new Vector3(0, 0, 1);
            default -> new Vector3(0, 1, 0);
        };
    }

    /**
     * Null or empty strings, and ids that parse to zero or less, use the radial sprite. When
     * getTexture returns null for a positive id, the radial sprite is used for that frame as well.
     */
    private static ResourceLocation resolveParticleTexture(String textureStr) {
        if (textureStr == null || textureStr.isEmpty()) return getBlankParticleTexture();
        long assetId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(textureStr);
        if (assetId > 0) {
            ResourceLocation loc = com.garroTo.roblox.services.RobloxAssetCache.getInstance().getTexture(assetId);
            if (loc != null) return loc;
        }
        return getBlankParticleTexture();
    }
}
