package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.CFrame;

/** Rigid joint connecting two Parts with local offsets */
public class Weld extends Instance {
    /**
     * part0 and part1 may be null. c0 and c1 are never null, because their setters substitute the
     * identity.
     */
    protected Part part0, part1;
    protected CFrame c0 = CFrame.IDENTITY;
    protected CFrame c1 = CFrame.IDENTITY;

    public Weld(String className) {
        super(className);
    }

    public Weld() {
        this("Weld");
    }

    public Part getPart0() {
        return part0;
    }

    public void setPart0(Part part0) {
        this.part0 = part0;
    }

    public Part getPart1() {
        return part1;
    }

    public void setPart1(Part part1) {
        this.part1 = part1;
    }

    public CFrame getC0() {
        return c0;
    }

    public void setC0(CFrame c0) {
        this.c0 = c0 != null ? c0 : CFrame.IDENTITY;
    }

    public CFrame getC1() {
        return c1;
    }

    public void setC1(CFrame c1) {
        this.c1 = c1 != null ? c1 : CFrame.IDENTITY;
    }

    /**
     * Calculate where part1 SHOULD be for the joint to close its gaps.
     * Formula: expected_part1 = part0.CFrame * c0 * c1:Inverse()
     */
    public CFrame calculatePart1CFrame() {
        return calculatePart1CFrame(1.0);
    }

    /**
     * Calculate where part1 SHOULD be, with the position offsets of c0 and c1
     * scaled by the given factor before computing (rotations are kept).
     * factor = 1.0: rigid weld
     */
    public CFrame calculatePart1CFrame(double scale) {
        // With no part0 there is no reference frame, so the identity is returned instead of null.
        if (part0 == null)
            return CFrame.IDENTITY;
        // An exact 1.0 skips building scaled copies and gives the rigid weld result.
        if (scale == 1.0)
            return part0.getCFrame().mul(c0).mul(c1.inverse());
        // Only the translation is scaled and the rotation entries are copied unchanged. For
        // example, a c0 offset of (2,0,0) with a factor of 0.5 becomes (1,0,0).
        CFrame s0 = new CFrame(c0.x * scale, c0.y * scale, c0.z * scale,
                c0.r00, c0.r01, c0.r02, c0.r10, c0.r11, c0.r12, c0.r20, c0.r21, c0.r22);
        CFrame s1 = new CFrame(c1.x * scale, c1.y * scale, c1.z * scale,
                c1.r00, c1.r01, c1.r02, c1.r10, c1.r11, c1.r12, c1.r20, c1.r21, c1.r22);
        return part0.getCFrame().mul(s0).mul(s1.inverse());
    }

    /** Reverse direction — calculate where part0 SHOULD be */
    public CFrame calculatePart0CFrame(double scale) {
        if (part1 == null)
            return CFrame.IDENTITY;
        if (scale == 1.0)
            return part1.getCFrame().mul(c1).mul(c0.inverse());
        CFrame s0 = new CFrame(c0.x * scale, c0.y * scale, c0.z * scale,
                c0.r00, c0.r01, c0.r02, c0.r10, c0.r11, c0.r12, c0.r20, c0.r21, c0.r22);
        CFrame s1 = new CFrame(c1.x * scale, c1.y * scale, c1.z * scale,
                c1.r00, c1.r01, c1.r02, c1.r10, c1.r11, c1.r12, c1.r20, c1.r21, c1.r22);
        return part1.getCFrame().mul(s1).mul(s0.inverse());
    }

    @Override
    protected void copyPropertiesTo(Instance target) {
        super.copyPropertiesTo(target);
        // The copy points at the same Part objects, so both welds join the same parts.
        if (target instanceof Weld w) {
            w.setPart0(this.getPart0());
            w.setPart1(this.getPart1());
            w.setC0(this.getC0());
            w.setC1(this.getC1());
        }
    }
}
