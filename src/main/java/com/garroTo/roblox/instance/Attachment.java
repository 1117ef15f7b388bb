package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

/**
 * Attachment instance.
 * Child of Part. Stores a local CFrame offset relative to its parent Part.
 * World position = Part.CFrame * Attachment.CFrame.
 */
public class Attachment extends Instance {
    /**
     * Never null: setCFrame maps null back to IDENTITY, so getPosition and getWorldCFrame can
     * dereference it without checks.
     */
    private CFrame cframe = CFrame.IDENTITY;

    public Attachment() { super("Attachment"); }

    public CFrame getCFrame() { return cframe; }
    public void setCFrame(CFrame cf) { this.cframe = cf != null ? cf : CFrame.IDENTITY; }

    /** Get local position relative to parent Part. */
    public Vector3 getPosition() { return cframe.getPosition(); }
    public void setPosition(Vector3 pos) {
        if (pos == null) pos = Vector3.ZERO;
        // Rebuilds the frame from the new translation and the existing rotation entries, so moving
        // an attachment never changes its orientation.
        this.cframe = new CFrame(
                pos.x, pos.y, pos.z,
                cframe.r00, cframe.r01, cframe.r02,
                cframe.r10, cframe.r11, cframe.r12,
                cframe.r20, cframe.r21, cframe.r22
        );
    }

    /**
     * Get world-space CFrame (Part.CFrame * Attachment.CFrame).
     * If parent is not a Part, returns local CFrame as-is.
     */
    public CFrame getWorldCFrame() {
        // Only a Part parent contributes. With no parent or any other parent, the local frame is
        // returned as the world frame.
        if (parent instanceof Part p) {
            // Parent on the left: the attachment offset is expressed in the part's rotated axes,
            // not in world axes.
            return p.getCFrame().mul(cframe);
        }
        return cframe;
    }

    /** Get world-space position. */
    public Vector3 getWorldPosition() {
        return getWorldCFrame().getPosition();
    }
}
