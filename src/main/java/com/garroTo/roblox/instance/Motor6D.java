/*
 * Drives a joint between two parts like a weld, but with an extra animated rotation. Each pose
 * calculation first moves currentAngle one bounded step toward desiredAngle. It then places part1
 * at part0's CFrame times C0, times the transform combined with a Z rotation by currentAngle,
 * times the inverse of C1. part0, c0 and c1 are inherited from Weld. Because the stepping happens
 * inside calculatePart1CFrame, the joint animates only as often as callers ask for the pose.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.CFrame;

/**
 * Implements the Roblox Motor6D surface.
 */
public class Motor6D extends Weld {
    private CFrame transform = CFrame.IDENTITY;
    private double currentAngle = 0.0;
    private double desiredAngle = 0.0;
    /**
     * Step size in the angle's own units; stepAngle never moves farther than this in one call.
     */
    private double maxVelocity = 0.1; // Max angle change per stepAngle call

    public Motor6D() {
        this("Motor6D");
    }

    public Motor6D(String className) {
        super(className != null ? className : "Motor6D");
    }

    public CFrame getTransform() { return transform; }
    public void setTransform(CFrame val) { this.transform = val != null ? val : CFrame.IDENTITY; }

    public double getCurrentAngle() { return currentAngle; }
    public void setCurrentAngle(double val) { this.currentAngle = val; }

    public double getDesiredAngle() { return desiredAngle; }
    public void setDesiredAngle(double val) { this.desiredAngle = val; }

    public double getMaxVelocity() { return maxVelocity; }
    public void setMaxVelocity(double val) { this.maxVelocity = val; }

    /**
     * Updates currentAngle towards desiredAngle by up to maxVelocity.
     */
    public void stepAngle() {
        // Example: current 0, desired 0.25, max 0.1 gives 0.1, then 0.2, then the remaining 0.05
        // fits within the limit and the angle snaps to exactly 0.25, so it cannot overshoot.
        double diff = desiredAngle - currentAngle;
        if (Math.abs(diff) <= maxVelocity) {
            currentAngle = desiredAngle;
        } else {
            currentAngle += Math.signum(diff) * maxVelocity;
        }
    }

    @Override
    public CFrame calculatePart1CFrame() {
        return calculatePart1CFrame(1.0);
    }

    @Override
    public CFrame calculatePart1CFrame(double scale) {
        // Without a part0 there is nothing to attach to, so identity is returned and the angle
        // does not step on this call.
        if (part0 == null) return CFrame.IDENTITY;
        
        stepAngle();
        
        // Rotation by currentAngle about the Z axis
        CFrame angleRot = currentAngle != 0 ?
                CFrame.angles(0, 0, currentAngle) : CFrame.IDENTITY;

        // The animated rotation is applied after the script-set transform, inside the frame
        // between C0 and C1.
        CFrame effectiveTransform = transform.mul(angleRot);

        if (scale == 1.0) {
            return part0.getCFrame()
                    .mul(c0)
                    .mul(effectiveTransform)
                    .mul(c1.inverse());
        }

        // Scale positions but preserve rotations
        CFrame scaledC0 = new CFrame(c0.x * scale, c0.y * scale, c0.z * scale, c0.r00, c0.r01, c0.r02, c0.r10, c0.r11, c0.r12, c0.r20, c0.r21, c0.r22);
        // Only translations are scaled, so a C0 offset of (1, 2, 0) at scale 0.5 becomes (0.5, 1,
        // 0) with the same rotation, and the joint keeps its orientation while the rig shrinks or
        // grows.
        CFrame scaledC1 = new CFrame(c1.x * scale, c1.y * scale, c1.z * scale, c1.r00, c1.r01, c1.r02, c1.r10, c1.r11, c1.r12, c1.r20, c1.r21, c1.r22);

        return part0.getCFrame()
                .mul(scaledC0)
                .mul(effectiveTransform)
                .mul(scaledC1.inverse());
    }
}
