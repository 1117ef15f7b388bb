/*
 * Keeps client-wide rig state in static fields: rigs indexed by player UUID, one local rig, and
 * the chosen rig style. Turns a limb joint into rotation angles and a position offset by chaining
 * the joint's frames into one net CFrame. Every accessor is static, so every caller shares the
 * same state until resetAll clears the rigs.
 */
package com.garroTo.client.animation;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Motor6D;
import com.garroTo.roblox.instance.Weld;
import com.garroTo.roblox.math.CFrame;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RigSyncManager {

    public enum RigStyle {
        MINECRAFT_PROPORTIONS("MC Proportions"),
        CLASSIC_R6("Classic R6"),
        VANILLA_MODEL("Vanilla Model");
        public final String displayName;
        RigStyle(String displayName) { this.displayName = displayName; }
    }

    /**
     * Concurrent map, so rigs can be added and looked up from different threads; like any
     * ConcurrentHashMap it rejects null keys and values.
     */
    private static final Map<UUID, R6Rig> ACTIVE_RIGS = new ConcurrentHashMap<>();
    private static R6Rig localRig;
    private static RigStyle rigStyle = RigStyle.MINECRAFT_PROPORTIONS;

    public static RigStyle getRigStyle()             { return rigStyle; }
    /**
     * A null style falls back to MINECRAFT_PROPORTIONS rather than being stored.
     */
    public static void     setRigStyle(RigStyle s)   { rigStyle = (s != null) ? s : RigStyle.MINECRAFT_PROPORTIONS; }

    // Boolean view of the rig style: true for every style except VANILLA_MODEL
    public static boolean isRenderPureR6()           { return rigStyle != RigStyle.VANILLA_MODEL; }
    /**
     * The boolean setter picks only between two styles: with CLASSIC_R6 set, calling
     * setRenderPureR6(true) leaves MINECRAFT_PROPORTIONS, not CLASSIC_R6.
     */
    public static void    setRenderPureR6(boolean v) { rigStyle = v ? RigStyle.MINECRAFT_PROPORTIONS : RigStyle.VANILLA_MODEL; }

    public static R6Rig getLocalRig() { return localRig; }

    /** Returns the character Instance of the local rig, or null when there is no local rig. */
    public static Instance getLocalRigCharacter() {
        return localRig != null ? localRig.character : null;
    }

    public static void setLocalRig(R6Rig rig) { localRig = rig; }

    public static R6Rig getRig(UUID playerId) { return ACTIVE_RIGS.get(playerId); }
    /**
     * Returns the map's live values view, so later setRig and resetAll calls show through it.
     */
    public static java.util.Collection<R6Rig> getAllRigs() { return ACTIVE_RIGS.values(); }

    /**
     * A null rig removes the entry, because the concurrent map cannot hold a null value.
     */
    public static void setRig(UUID playerId, R6Rig rig) {
        if (rig != null) ACTIVE_RIGS.put(playerId, rig);
        else             ACTIVE_RIGS.remove(playerId);
    }

    public static void resetAll() {
        // Clears only the rigs; the selected rig style is kept.
        localRig = null;
        ACTIVE_RIGS.clear();
    }

    // ── JointAngles ───────────────────────────────────────────────────────────

    /**
     * Snapshot of all six transform components for a single limb this frame:
     * the Euler rotation and the position offset.
     */
    public record JointAngles(float rx, float ry, float rz, float ox, float oy, float oz) {}

    /**
     * Computes full Euler angles AND position offset for a limb.
     * The second argument is not used.
     */
    public static JointAngles computeLimbAngles(Instance limbJoint, CFrame t0Frame) {
        return computeLimbAngles(limbJoint);
    }

    /**
     * Yields all-zero angles for null and for joints that are neither Motor6D nor Weld; otherwise
     * the net frame gives both the angles and the offset.
     */
    public static JointAngles computeLimbAngles(Instance limbJoint) {
        if (limbJoint == null) return new JointAngles(0, 0, 0, 0, 0, 0);
        double[] euler;
        CFrame netMat;
        if (limbJoint instanceof Motor6D m6d) {
            // stepAngle runs on every call before getCurrentAngle is read, so the angle used is
            // the one after stepping.
            m6d.stepAngle();
            // A zero angle uses IDENTITY instead of building a rotation; any other angle becomes a
            // rotation about Z applied after the motor's Transform.
            CFrame angleRot = m6d.getCurrentAngle() != 0
                    ? CFrame.angles(0, 0, m6d.getCurrentAngle())
                    : CFrame.IDENTITY;
            CFrame effectiveTransform = m6d.getTransform().mul(angleRot);
            // Net frame is C0 · (Transform · Rz(angle)) · C1⁻¹; with identity Transform and zero
            // angle this reduces to C0 · C1⁻¹, the same as a Weld.
            netMat = m6d.getC0().mul(effectiveTransform).mul(m6d.getC1().inverse());
        } else if (limbJoint instanceof Weld w) {
            // A Weld has no animated part, so its net frame is only C0 · C1⁻¹.
            netMat = w.getC0().mul(w.getC1().inverse());
        } else {
            return new JointAngles(0, 0, 0, 0, 0, 0);
        }

        // Angles come from the XYZ Euler decomposition, and the offset is the net frame's
        // translation (x, y, z).
        euler = netMat.toEulerAnglesXYZ();

        return new JointAngles(
                (float) euler[0], (float) euler[1], (float) euler[2],
                (float) netMat.x, (float) netMat.y, (float) netMat.z
        );
    }
}
