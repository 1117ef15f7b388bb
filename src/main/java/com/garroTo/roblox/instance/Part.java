/*
 * Holds the physical and visual state of a part: size, a CFrame carrying both position and
 * rotation, paired palette and exact colors, surface values clamped to 0..1, and linear and
 * angular velocity. Setters substitute defaults for null, so these getters never hand back null.
 * Velocity written through setVelocity raises a dirty flag that another component can read and
 * clear, while setInternalVelocity updates the value without raising it. breakJoints removes welds
 * that reference the part, and copyPropertiesTo copies every property onto a clone through the
 * same setters.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.math.BrickColor;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.Vector3;

/**
 * Represents a Roblox Part instance.
 */
public class Part extends Instance {

    protected Vector3 size = new Vector3(2, 2, 2);
    protected CFrame cframe = CFrame.IDENTITY;
    protected BrickColor brickColor = BrickColor.MEDIUM_STONE_GREY;
    protected Color3 color = BrickColor.MEDIUM_STONE_GREY.getColor();
    protected double transparency = 0;
    protected double reflectance = 0;
    protected String material = "Plastic";
    protected boolean anchored = false;
    protected boolean canCollide = true;
    protected boolean locked = false;
    protected String shape = "Block";
    protected Vector3 velocity = Vector3.ZERO;
    protected Vector3 rotVelocity = Vector3.ZERO;

    /**
     * Touch signals exposed for scripts to connect to; nothing in this class fires them.
     */
    public final RBXScriptSignal touched = new RBXScriptSignal("Touched");
    public final RBXScriptSignal touchEnded = new RBXScriptSignal("TouchEnded");

    public Part(String className) { super(className); }

    public Part() { this("Part"); }

    public Vector3 getSize() { return size; }
    public void setSize(Vector3 size) { this.size = size != null ? size : new Vector3(2, 2, 2); }

    public CFrame getCFrame() { return cframe; }
    public void setCFrame(CFrame cframe) { this.cframe = cframe != null ? cframe : CFrame.IDENTITY; }

    public Vector3 getPosition() { return cframe.getPosition(); }
    /**
     * Replaces only the translation of the CFrame and keeps its 3x3 rotation; a null position
     * moves the part to the origin without turning it.
     */
    public void setPosition(Vector3 pos) {
        if (pos == null) pos = Vector3.ZERO;
        this.cframe = new CFrame(pos.x, pos.y, pos.z,
                cframe.r00, cframe.r01, cframe.r02,
                cframe.r10, cframe.r11, cframe.r12,
                cframe.r20, cframe.r21, cframe.r22);
    }

    public BrickColor getBrickColor() { return brickColor; }
    /**
     * Palette and exact color are kept in step: choosing a BrickColor overwrites the exact color
     * with that palette entry's color.
     */
    public void setBrickColor(BrickColor color) {
        this.brickColor = color != null ? color : BrickColor.MEDIUM_STONE_GREY;
        this.color = this.brickColor.getColor();
    }

    public Color3 getColor() { return color; }
    /**
     * A null color falls back to white, not to the grey default, and the BrickColor is then
     * derived from the chosen color through BrickColor.fromColor.
     */
    public void setColor(Color3 color) {
        this.color = color != null ? color : Color3.WHITE;
        this.brickColor = BrickColor.fromColor(this.color);
    }

    public double getTransparency() { return transparency; }
    /**
     * Values outside 0..1 are pinned, so 1.5 becomes 1 and -0.2 becomes 0; reflectance below is
     * treated the same way.
     */
    public void setTransparency(double t) { this.transparency = Math.clamp(t, 0, 1); }

    public double getReflectance() { return reflectance; }
    public void setReflectance(double r) { this.reflectance = Math.clamp(r, 0, 1); }

    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material != null ? material : "Plastic"; }

    public boolean isAnchored() { return anchored; }
    public void setAnchored(boolean anchored) { this.anchored = anchored; }

    public boolean isCanCollide() { return canCollide; }
    public void setCanCollide(boolean canCollide) { this.canCollide = canCollide; }

    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }

    public String getShape() { return shape; }
    public void setShape(String shape) { this.shape = shape != null ? shape : "Block"; }

    /**
     * Volatile so a flag raised on one thread is seen by a reader on another; within this class
     * only setVelocity raises it.
     */
    protected volatile boolean velocityDirty = false;

    public boolean isVelocityDirty() { return velocityDirty; }
    public void clearVelocityDirty() { velocityDirty = false; }
    /**
     * Writes velocity without raising the dirty flag, so readers of isVelocityDirty do not see
     * this change as pending.
     */
    public void setInternalVelocity(Vector3 v) { this.velocity = v != null ? v : Vector3.ZERO; }

    public Vector3 getVelocity() { return velocity; }
    public void setVelocity(Vector3 v) {
        this.velocity = v != null ? v : Vector3.ZERO;
        this.velocityDirty = true;
    }

    public Vector3 getRotVelocity() { return rotVelocity; }
    public void setRotVelocity(Vector3 v) { this.rotVelocity = v != null ? v : Vector3.ZERO; }

    /**
     * Breaks all Welds and Motor6Ds connected to this part. For a model's Head,
     * Torso or HumanoidRootPart, breaks the joints of the whole model instead.
     */
    public void breakJoints() {
        // Parts named Head, Torso or HumanoidRootPart, compared case-insensitively, hand the whole
        // job to their parent Model, so breaking one of them breaks every joint in the model and
        // nothing further is done here.
        if (parent instanceof Model m && ("Head".equalsIgnoreCase(name) || "Torso".equalsIgnoreCase(name) || "HumanoidRootPart".equalsIgnoreCase(name))) {
            m.breakJoints();
            return;
        }
        // Find root to get all descendants
        Instance root = this;
        while (root.getParent() != null) root = root.getParent();
        
        // Find and destroy Welds and Motor6Ds that reference this part
        for (Instance inst : root.getDescendants()) {
            // A joint is removed when it is parented to this part or uses it as either end, so
            // joints stored anywhere in the tree that point at this part go too; this is why the
            // search starts from the root rather than from this part.
            if (inst instanceof Weld w) {
                if (w.getParent() == this || w.getPart0() == this || w.getPart1() == this) {
                    w.destroy();
                }
            } else if (inst instanceof Motor6D m) {
                if (m.getParent() == this || m.getPart0() == this || m.getPart1() == this) {
                    m.destroy();
                }
            }
        }
    }

    @Override
    protected void copyPropertiesTo(Instance target) {
        super.copyPropertiesTo(target);
        if (target instanceof Part p) {
            p.setSize(getSize());
            p.setCFrame(getCFrame());
            p.setPosition(getPosition());
            // The exact color goes last, so the palette color does not replace it.
            p.setBrickColor(getBrickColor());
            p.setColor(getColor());
            p.setTransparency(getTransparency());
            p.setReflectance(getReflectance());
            p.setMaterial(getMaterial());
            p.setAnchored(isAnchored());
            p.setCanCollide(isCanCollide());
            p.setLocked(isLocked());
            p.setShape(getShape());
            // Copying velocity through setVelocity also raises the clone's dirty flag, so the
            // copied velocity is reported like a script-set one.
            p.setVelocity(getVelocity());
            p.setRotVelocity(getRotVelocity());
        }
    }
}
