/*
 * Tracks a character's health and movement state for scripts and pushes some of it to the local
 * Minecraft player. changeState is the hub: it drops disabled states, fires StateChanged on a real
 * transition, then fires the per-state signal. setSit, setJump and setPlatformStand route through
 * changeState. setHealth clamps against maxHealth, fires HealthChanged, and on a drop to zero
 * marks the state Dead, fires Died and runs the local-player death steps.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.math.Vector3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Humanoid instance.
 */
public class Humanoid extends Instance {
    public enum HumanoidStateType {
        FallingDown(0, "FallingDown"), Ragdoll(1, "Ragdoll"), GettingUp(2, "GettingUp"),
        Jumping(3, "Jumping"), Swimming(4, "Swimming"), Freefall(5, "Freefall"),
        Flying(6, "Flying"), Landed(7, "Landed"), Running(8, "Running"),
        RunningNoPhysics(10, "RunningNoPhysics"), StrafingNoPhysics(11, "StrafingNoPhysics"),
        Climbing(12, "Climbing"), Seated(13, "Seated"), PlatformStanding(14, "PlatformStanding"),
        Dead(15, "Dead"), Physics(16, "Physics"), None(18, "None");

        public final int value;
        public final String name;

        HumanoidStateType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear search by code. Any unmatched code, such as 9, yields Running rather than null.
         */
        public static HumanoidStateType fromValue(int val) {
            for (HumanoidStateType s : values())
                if (s.value == val)
                    return s;
            return Running;
        }

        /**
         * Matches ignoring case, so "jumping" finds Jumping. Null or an unknown name yields
         * Running.
         */
        public static HumanoidStateType fromName(String n) {
            for (HumanoidStateType s : values())
                if (s.name.equalsIgnoreCase(n))
                    return s;
            return Running;
        }
    }

    private double health = 100, maxHealth = 100;
    private double walkSpeed = 16, jumpPower = 50;
    private boolean platformStand = false;
    private boolean sit = false;
    private boolean jump = false;
    private boolean autoRotate = true;
    private String floorMaterial = "Plastic";
    private HumanoidStateType currentState = HumanoidStateType.Running;
    /**
     * Filled with true for every state in the constructor; changeState refuses any state mapped to
     * false, and null or missing states count as enabled.
     */
    private final Map<HumanoidStateType, Boolean> stateEnabledMap = new ConcurrentHashMap<>();
    private Vector3 cameraOffset = Vector3.ZERO;
    private Vector3 moveDirection = Vector3.ZERO;
    /**
     * Each Humanoid owns its own Animator, which the constructor parents to this Humanoid;
     * loadAnimation delegates to it.
     */
    private com.garroTo.roblox.animation.Animator animator = new com.garroTo.roblox.animation.Animator();

    public final RBXScriptSignal died = new RBXScriptSignal("Died");
    public final RBXScriptSignal healthChanged = new RBXScriptSignal("HealthChanged");
    public final RBXScriptSignal stateChanged = new RBXScriptSignal("StateChanged");
    public final RBXScriptSignal running = new RBXScriptSignal("Running");
    public final RBXScriptSignal jumping = new RBXScriptSignal("Jumping");
    public final RBXScriptSignal freeFalling = new RBXScriptSignal("FreeFalling");
    public final RBXScriptSignal swimming = new RBXScriptSignal("Swimming");
    public final RBXScriptSignal climbing = new RBXScriptSignal("Climbing");
    public final RBXScriptSignal seated = new RBXScriptSignal("Seated");
    public final RBXScriptSignal platformStanding = new RBXScriptSignal("PlatformStanding");
    public final RBXScriptSignal gettingUp = new RBXScriptSignal("GettingUp");
    public final RBXScriptSignal fallingDown = new RBXScriptSignal("FallingDown");

    public Humanoid() {
        super("Humanoid");
        animator.setParent(this);
        for (HumanoidStateType st : HumanoidStateType.values()) {
            stateEnabledMap.put(st, true);
        }
    }

    public HumanoidStateType getState() {
        return currentState;
    }

    public void changeState(HumanoidStateType newState) {
        changeState(newState, 0.0);
    }

    /**
     * Starts at -1, so the first Running report fires even when the state is already Running:
     * changeState(Running, 0) gives |0 - (-1)| = 1 > 0.05.
     */
    private double lastReportedSpeed = -1.0;

    /**
     * Null or a disabled state returns with nothing changed and no signal fired. currentState is
     * set before any signal fires, so listeners calling getState see the new state.
     */
    public void changeState(HumanoidStateType newState, double speed) {
        if (newState == null)
            return;

        if (!getStateEnabled(newState)) {
            return;
        }

        HumanoidStateType oldState = currentState;
        boolean enteredNewState = oldState != newState;
        currentState = newState;

        if (enteredNewState) {
            org.squiddev.cobalt.LuaValue oldStateVal = com.garroTo.runtime.CobaltBridge
                    .wrapHumanoidState(null, oldState);
            org.squiddev.cobalt.LuaValue newStateVal = com.garroTo.runtime.CobaltBridge
                    .wrapHumanoidState(null, newState);
            stateChanged.fire(null, org.squiddev.cobalt.ValueFactory.varargsOf(oldStateVal, newStateVal));
        }

        // Apart from Running, these signals fire on every call, so calling changeState(Jumping)
        // twice fires Jumping twice. Swimming and Climbing pass the speed; the others pass true.
        switch (newState) {
            case FallingDown:
                fallingDown.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case GettingUp:
                gettingUp.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case Jumping:
                jumping.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case Swimming:
                swimming.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(speed));
                break;
            case Freefall:
                freeFalling.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case Running:
            case RunningNoPhysics:
                // Running fires on entry, when speed moves more than 0.05 from the last report, or
                // when speed drops to exactly zero. With last 16.0, 16.03 is skipped and 16.1
                // fires; with last 0.03, speed 0 still fires.
                if (enteredNewState || Math.abs(speed - lastReportedSpeed) > 0.05 || (speed == 0 && lastReportedSpeed != 0)) {
                    lastReportedSpeed = speed;
                    running.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(speed));
                }
                break;
            case Climbing:
                climbing.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(speed));
                break;
            case Seated:
                sit = true;
                seated.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case PlatformStanding:
                platformStand = true;
                platformStanding.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(true));
                break;
            case Dead:
                // Only a living Humanoid is killed here, and setHealth(0) then fires Died. With
                // health already 0, only the state changes.
                if (health > 0)
                    setHealth(0); // fires Died signal if transitioning
                break;
            default:
                break;
        }
    }

    public void setStateEnabled(HumanoidStateType state, boolean enabled) {
        if (state != null) {
            stateEnabledMap.put(state, enabled);
        }
    }

    public boolean getStateEnabled(HumanoidStateType state) {
        return state == null || stateEnabledMap.getOrDefault(state, true);
    }

    public boolean isSit() {
        return sit;
    }

    /**
     * The flag is set before changeState, so it stays true even if Seated is disabled. Clearing it
     * moves to GettingUp only from Seated.
     */
    public void setSit(boolean s) {
        this.sit = s;
        if (s)
            changeState(HumanoidStateType.Seated);
        else if (currentState == HumanoidStateType.Seated)
            changeState(HumanoidStateType.GettingUp);
    }

    public boolean isJump() {
        return jump;
    }

    /**
     * The jump flag is never reset here. The local Minecraft player also jumps, but only when the
     * parent is the local rig character and the player is on the ground; any Throwable is
     * swallowed.
     */
    public void setJump(boolean j) {
        this.jump = j;
        if (j) {
            changeState(HumanoidStateType.Jumping);
            try {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.player != null && getParent() == com.garroTo.client.animation.RigSyncManager.getLocalRigCharacter()) {
                    if (mc.player.onGround()) {
                        mc.player.jumpFromGround();
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean a) {
        this.autoRotate = a;
    }

    public String getFloorMaterial() {
        return floorMaterial;
    }

    public void setFloorMaterial(String floorMaterial) {
        if (floorMaterial != null)
            this.floorMaterial = floorMaterial;
    }

    public Vector3 getMoveDirection() {
        return moveDirection;
    }

    public void setMoveDirection(Vector3 moveDirection) {
        if (moveDirection != null)
            this.moveDirection = moveDirection;
    }

    /**
     * Maps the health ratio onto 0 to 20: 50 of 100 gives 10.0, and 150 of 100 clamps to 20.0.
     * Infinite or NaN inputs, or maxHealth at or below zero, give 20.0.
     */
    private float computeTargetMinecraftHealth() {
        if (Double.isInfinite(health) || Double.isInfinite(maxHealth))
            return 20.0f;
        if (maxHealth <= 0 || Double.isNaN(maxHealth) || Double.isNaN(health))
            return 20.0f;
        double ratio = health / maxHealth;
        if (Double.isNaN(ratio) || Double.isInfinite(ratio))
            return 20.0f;
        return (float) Math.clamp(ratio * 20.0, 0.0, 20.0);
    }

    public double getHealth() {
        return health;
    }

    /**
     * NaN counts as full health, positive infinity is stored unclamped, and anything else,
     * including negative infinity, is clamped into [0, maxHealth]. Lowering maxHealth later does
     * not touch health until the next setHealth.
     */
    public void setHealth(double h) {
        double oldH = health;

        // If NaN, set to max rather than 0
        if (Double.isNaN(h))
            h = maxHealth;

        // Positive infinity is stored as it is, skipping the clamp; negative infinity clamps to 0.
        if (h == Double.POSITIVE_INFINITY) {
            // God mode
            health = Double.POSITIVE_INFINITY;
        } else {
            // With maxHealth 100, 150 becomes 100 and -5 becomes 0; an infinite maxHealth caps at
            // Double.MAX_VALUE.
            health = Math.clamp(h, 0.0, Double.isInfinite(maxHealth) ? Double.MAX_VALUE : maxHealth);
        }

        // Fires on every call, even when the value is unchanged.
        healthChanged.fire(null, null);

        // Only a move from above zero to zero fires Died, so damaging an already dead Humanoid
        // does not re-fire it.
        if (oldH > 0 && health <= 0 && !Double.isInfinite(health)) {
            // The state is set directly, not through changeState, so StateChanged does not fire
            // and a disabled Dead state is still entered.
            currentState = HumanoidStateType.Dead;
            died.fire(null, null);

            // Handle special player logic / network kill
            if (getParent() != null && (getParent() == com.garroTo.client.animation.RigSyncManager.getLocalRigCharacter() || getParent().getName().toLowerCase().contains("dummy"))) {
                // The sound plays for the local rig character and for any parent whose name
                // contains "dummy" in any case.
                com.garroTo.client.audio.SoundManager.getInstance().playOofSound();
                
                // Only the local rig character sends a kill request for the local player's UUID,
                // and failures are swallowed.
                if (getParent() == com.garroTo.client.animation.RigSyncManager.getLocalRigCharacter()) {
                    try {
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        if (mc.player != null) {
                            com.garroTo.network.ScriptBuilderNetwork.sendKillEntity(mc.player.getUUID());
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    /**
     * NaN resets to 100, either infinity becomes positive infinity, and finite values are floored
     * at 1, so 0 becomes 1.0. This keeps setHealth's clamp range non-empty.
     */
    public void setMaxHealth(double m) {
        if (Double.isNaN(m)) {
            maxHealth = 100.0;
        } else if (Double.isInfinite(m)) {
            maxHealth = Double.POSITIVE_INFINITY;
        } else {
            maxHealth = Math.max(1.0, m);
        }
    }

    public double getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(double w) {
        this.walkSpeed = w;
    }

    public double getJumpPower() {
        return jumpPower;
    }

    public void setJumpPower(double j) {
        this.jumpPower = j;
    }

    public boolean isPlatformStand() {
        return platformStand;
    }

    public void setPlatformStand(boolean p) {
        this.platformStand = p;
        if (p)
            changeState(HumanoidStateType.PlatformStanding);
    }

    public Vector3 getCameraOffset() {
        return cameraOffset;
    }

    public void setCameraOffset(Vector3 c) {
        if (c != null)
            this.cameraOffset = c;
    }

    public com.garroTo.roblox.animation.Animator getAnimator() {
        return animator;
    }

    public com.garroTo.roblox.animation.AnimationTrack loadAnimation(
            com.garroTo.roblox.animation.Animation animation) {
        return animator.loadAnimation(animation);
    }

    /**
     * Lets setHealth clamp the result: 100 minus 30 gives 70, a negative amount heals up to
     * maxHealth, and infinite health stays infinite.
     */
    public void takeDamage(double a) {
        setHealth(health - a);
    }
}
