/*
 * Wraps a Minecraft living entity as a Roblox-style character model: seven invisible parts named
 * like a rig plus a Humanoid, with their positions taken from the entity on each update. Health is
 * mirrored both ways at a 5:1 scale. Drops in Humanoid health are pushed to the entity as damage,
 * and syncHealthFromEntity pulls the entity's health back. The initialized flag gates the push so
 * that setup and syncing do not feed back into damage. Killing marks the model dead, sends kill
 * and damage messages, forces death on an integrated server if one is running, and discards the
 * entity after a delay. BodyVelocity children drive the entity's motion.
 */
package com.garroTo.roblox.instance;

import com.garroTo.network.ScriptBuilderNetwork;
import com.garroTo.roblox.math.Vector3;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MinecraftMobModel extends Model {
    private LivingEntity entity;

    private final Part humanoidRootPart;
    private final Part torso;
    private final Part head;
    private final Part rightArm;
    private final Part leftArm;
    private final Part rightLeg;
    private final Part leftLeg;
    private final Humanoid humanoid;

    /**
     * This stays false for the whole constructor, so the first setHealth call cannot damage or
     * kill the entity.
     */
    private boolean initialized = false;

    public MinecraftMobModel(LivingEntity entity) {
        // The entity's numeric id is appended, so two mobs of the same type get different model
        // names.
        this.name = entity.getName().getString() + " [" + entity.getId() + "]";
        this.entity = entity;

        humanoidRootPart = new Part();
        humanoidRootPart.setName("HumanoidRootPart");
        humanoidRootPart.setSize(new Vector3(2.0, 2.0, 1.0));
        humanoidRootPart.setTransparency(1.0);
        humanoidRootPart.setParent(this);
        setPrimaryPart(humanoidRootPart);

        torso = new Part(); torso.setName("Torso"); torso.setSize(new Vector3(2.0, 2.0, 1.0)); torso.setTransparency(1.0); torso.setParent(this);
        head = new Part(); head.setName("Head"); head.setSize(new Vector3(1.25, 1.25, 1.25)); head.setTransparency(1.0); head.setParent(this);
        rightArm = new Part(); rightArm.setName("Right Arm"); rightArm.setSize(new Vector3(1.0, 2.0, 1.0)); rightArm.setTransparency(1.0); rightArm.setParent(this);
        leftArm = new Part(); leftArm.setName("Left Arm"); leftArm.setSize(new Vector3(1.0, 2.0, 1.0)); leftArm.setTransparency(1.0); leftArm.setParent(this);
        rightLeg = new Part(); rightLeg.setName("Right Leg"); rightLeg.setSize(new Vector3(1.0, 2.0, 1.0)); rightLeg.setTransparency(1.0); rightLeg.setParent(this);
        leftLeg = new Part(); leftLeg.setName("Left Leg"); leftLeg.setSize(new Vector3(1.0, 2.0, 1.0)); leftLeg.setTransparency(1.0); leftLeg.setParent(this);

        // The overridden setHealth forwards script-side health changes to the entity, but only
        // once initialized is true.
        humanoid = new Humanoid() {
            @Override
            public void setHealth(double health) {
                double oldH = getHealth();
                super.setHealth(health);
                if (MinecraftMobModel.this.initialized) {
                    if (health <= 0) {
                        MinecraftMobModel.this.killEntity();
                    } else if (MinecraftMobModel.this.entity.isAlive() && health < oldH) {
                        // A Humanoid drop converts to entity health at a factor of 0.2; going from
                        // 100 to 75 applies 25 × 0.2 = 5 points.
                        float dmg = (float)((oldH - health) * 0.2);
                        MinecraftMobModel.this.applyDamageToEntity(dmg);
                    }
                }
            }
        };
        humanoid.setName("Humanoid");
        
        // Entity health is scaled by 5, so a maximum of 20 becomes 100. A non-positive maximum
        // gives 20, and non-positive current health starts the Humanoid at full.
        double maxHp = 20.0;
        if (entity.getMaxHealth() > 0) maxHp = entity.getMaxHealth() * 5.0;
        
        double curHp = 20.0;
        if (entity.getHealth() > 0) curHp = entity.getHealth() * 5.0;
        else curHp = maxHp;

        humanoid.setMaxHealth(maxHp);
        humanoid.setHealth(curHp);
        humanoid.setParent(this);

        // Runs before initialized is set; it only places parts and applies BodyVelocity motion.
        updatePosition();
        initialized = true;
    }
    public boolean isDead = false;
    public long deathTime = 0;

    public void setEntity(LivingEntity entity) {
        this.entity = entity;
        // The entity is replaced in every case, but the death flags are cleared only when the new
        // entity is alive with positive health.
        if (entity != null && entity.isAlive() && entity.getHealth() > 0) {
            isDead = false;
            deathTime = 0;
        }
    }

    public void killEntity() {
        if (entity == null) return;
        isDead = true;
        deathTime = System.currentTimeMillis();

        try {
            // These only play the hurt animation, and any error from them is swallowed so the kill
            // steps that follow still run.
            entity.hurtDuration = 10;
            entity.hurtTime = 10;
            entity.animateHurt(0);
        } catch (Throwable ignored) {}

        // Both a kill message and a large fatal damage message are sent.
        ScriptBuilderNetwork.sendKillEntity(entity.getUUID());
        ScriptBuilderNetwork.sendDamageEntity(entity.getUUID(), 9999f, true);

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            net.minecraft.client.server.IntegratedServer srv = mc.getSingleplayerServer();
            if (srv != null) {
                // Force instant death on server
                srv.execute(() -> {
                    for (net.minecraft.server.level.ServerLevel serverLevel : srv.getAllLevels()) {
                        // Each server level is searched by UUID first, then by numeric id.
                        net.minecraft.world.entity.Entity serverEntity = serverLevel.getEntity(entity.getUUID());
                        if (serverEntity == null) {
                            serverEntity = serverLevel.getEntity(entity.getId());
                        }
                        if (serverEntity instanceof net.minecraft.world.entity.LivingEntity le) {
                            le.setHealth(0);
                            le.die(le.damageSources().generic()); 
                        }
                    }
                });
            }
        }

        // A background thread waits 8 seconds and then queues the removal onto the client thread
        // through Minecraft.execute; an interrupted sleep simply shortens the wait.
        new Thread(() -> {
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {}
            
            Minecraft.getInstance().execute(() -> {
                try {
                    entity.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                    entity.discard();
                } catch (Throwable ignored) {}
                if (mc.player != null) {
                    net.minecraft.client.server.IntegratedServer srv = mc.getSingleplayerServer();
                    if (srv != null) {
                        srv.execute(() -> {
                            for (net.minecraft.server.level.ServerLevel serverLevel : srv.getAllLevels()) {
                                net.minecraft.world.entity.Entity serverEntity = serverLevel.getEntity(entity.getUUID());
                                if (serverEntity == null) {
                                    serverEntity = serverLevel.getEntity(entity.getId());
                                }
                                if (serverEntity != null) {
                                    serverEntity.discard();
                                }
                            }
                        });
                    }
                }
            });
        }).start();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * This records when script damage was last pushed, and syncHealthFromEntity reads it to hold
     * off its pull.
     */
    private long lastScriptDamageTime = 0;

    private void applyDamageToEntity(float damage) {
        // Zero or negative damage does nothing.
        if (damage <= 0) return;
        lastScriptDamageTime = System.currentTimeMillis();

        try {
            entity.invulnerableTime = 0;
            float newHealth = Math.max(0, entity.getHealth() - damage);
            entity.setHealth(newHealth);
            entity.hurtDuration = 10;
            entity.hurtTime = 10;
            entity.animateHurt(0);

            // Reaching zero through script damage goes through killEntity, which also sets the
            // death flags.
            if (newHealth <= 0) {
                killEntity();
            }
        } catch (Throwable ignored) {}

        // The server applies it through the apply_entity_damage payload.
        ScriptBuilderNetwork.sendDamageEntity(entity.getUUID(), damage, false);
    }

    public void syncHealthFromEntity() {
        // Skip the sync for a brief period after script damage to avoid overwriting it
        // with the entity's real health which hasn't updated yet on the client
        if (System.currentTimeMillis() - lastScriptDamageTime < 2000) return;

        // The sync only writes when the values differ by more than 0.5 Humanoid units, which is
        // 0.1 entity health.
        double targetH = entity.getHealth() * 5.0;
        if (Math.abs(humanoid.getHealth() - targetH) > 0.5) {
            // Clearing initialized for the write stops the override from turning this sync into
            // damage or a kill; the flag is then restored to its previous value.
            boolean prev = initialized;
            initialized = false;
            humanoid.setHealth(targetH);
            initialized = prev;
        }
    }

    public void updatePosition() {
        // Dead entities are neither positioned nor moved.
        if (!entity.isAlive()) return;

        // Dividing by this scale converts block coordinates to stud coordinates.
        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
        double x = entity.getX() / scale;
        double y = entity.getY() / scale;
        double z = entity.getZ() / scale;

        double h = entity.getBbHeight() / scale;

        // Root and torso sit at half the entity's height and the head at eye height. Arms are
        // offset ±1.5 studs and legs ±0.5 along world x, without regard to facing.
        Vector3 rootPos = new Vector3(x, y + (h * 0.5), z);
        humanoidRootPart.setPosition(rootPos);
        torso.setPosition(rootPos);
        
        head.setPosition(new Vector3(x, y + (entity.getEyeHeight() / scale), z));
        rightArm.setPosition(new Vector3(x + 1.5, y + (h * 0.5), z));
        leftArm.setPosition(new Vector3(x - 1.5, y + (h * 0.5), z));
        rightLeg.setPosition(new Vector3(x + 0.5, y + (h * 0.25), z));
        leftLeg.setPosition(new Vector3(x - 0.5, y + (h * 0.25), z));

        Vector3 vel = Vector3.ZERO;
        // Velocities are summed from BodyVelocity objects under the torso and directly under the
        // model.
        for (Instance child : torso.getChildren()) {
            if (child instanceof BodyMovers.BodyVelocity bv) vel = vel.add(bv.velocity);
        }
        for (Instance child : this.getChildren()) {
            if (child instanceof BodyMovers.BodyVelocity bv) vel = vel.add(bv.velocity);
        }
        
        // Motion is set only above 0.1 studs per second. Each axis is scaled by 0.02 and clamped,
        // so an x velocity of 200 gives 4, which is clamped to 3, and y is limited to between -1
        // and 2.
        if (vel.magnitude() > 0.1) {
            double vx = Math.clamp(vel.x * 0.02, -3.0, 3.0);
            double vy = Math.clamp(vel.y * 0.02, -1.0, 2.0);
            double vz = Math.clamp(vel.z * 0.02, -3.0, 3.0);
            
            entity.setDeltaMovement(vx, vy, vz);
            entity.hasImpulse = true;
        }
    }

    public LivingEntity getEntity() { return entity; }
    public Part getTorso() { return torso; }
    public Part getHumanoidRootPart() { return humanoidRootPart; }
    public Part getHead() { return head; }
    public Humanoid getHumanoid() { return humanoid; }
}
