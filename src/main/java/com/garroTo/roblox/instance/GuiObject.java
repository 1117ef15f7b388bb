/*
 * Holds the layout and appearance properties shared by GUI elements: UDim2 position and size,
 * anchor point, colors, transparency, border, visibility, z-order, clipping and rotation. Setters
 * either replace null with a default or ignore it. copyPropertiesTo hands all of these to another
 * GuiObject after the base class copies its own.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector2;

/**
 * GuiObject instance.
 */
public class GuiObject extends Instance {
    protected UDim2 position = new UDim2(0.0, 0, 0.0, 0);
    protected UDim2 size = new UDim2(0.0, 100, 0.0, 100);
    protected Vector2 anchorPoint = new Vector2(0, 0);
    protected Color3 backgroundColor3 = Color3.WHITE;
    protected Color3 borderColor3 = Color3.BLACK;
    protected double backgroundTransparency = 0;
    protected int borderSizePixel = 1;
    protected boolean visible = true;
    protected int zIndex = 1;
    protected boolean clipsDescendants = false;
    protected double rotation = 0;

    public GuiObject(String className) {
        super(className);
    }

    public UDim2 getPosition() {
        return position;
    }

    /**
     * A null position or size falls back to a fresh default UDim2 instead of being stored.
     */
    public void setPosition(UDim2 position) {
        this.position = position != null ? position : new UDim2();
    }

    public UDim2 getSize() {
        return size;
    }

    public void setSize(UDim2 size) {
        this.size = size != null ? size : new UDim2();
    }

    public Vector2 getAnchorPoint() {
        return anchorPoint;
    }

    /**
     * A null anchor point resets to (0, 0).
     */
    public void setAnchorPoint(Vector2 anchorPoint) {
        this.anchorPoint = anchorPoint != null ? anchorPoint : new Vector2(0, 0);
    }

    public Color3 getBackgroundColor3() {
        return backgroundColor3;
    }

    /**
     * Null colors are ignored and the previous color is kept, unlike the position and size
     * setters, which reset to a default.
     */
    public void setBackgroundColor3(Color3 c) {
        if (c != null)
            this.backgroundColor3 = c;
    }

    public Color3 getBorderColor3() {
        return borderColor3;
    }

    public void setBorderColor3(Color3 c) {
        if (c != null)
            this.borderColor3 = c;
    }

    public double getBackgroundTransparency() {
        return backgroundTransparency;
    }

    /**
     * Clamped into [0, 1], so 1.5 stores 1.0 and -0.2 stores 0.0.
     */
    public void setBackgroundTransparency(double t) {
        this.backgroundTransparency = Math.clamp(t, 0.0, 1.0);
    }

    public int getBorderSizePixel() {
        return borderSizePixel;
    }

    public void setBorderSizePixel(int b) {
        this.borderSizePixel = b;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int z) {
        this.zIndex = z;
    }

    public boolean isClipsDescendants() {
        return clipsDescendants;
    }

    public void setClipsDescendants(boolean c) {
        this.clipsDescendants = c;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double r) {
        this.rotation = r;
    }

    /**
     * Runs the base copy first, then copies the eleven GuiObject fields only when the target is
     * also a GuiObject; for any other target only the base properties transfer. The UDim2, Vector2
     * and Color3 fields are assigned by reference, so source and target share those objects. A
     * subclass that adds fields must override this and call super to keep these copied.
     */
    @Override
    protected void copyPropertiesTo(Instance target) {
        super.copyPropertiesTo(target);
        if (target instanceof GuiObject g) {
            g.position = position;
            g.size = size;
            g.anchorPoint = anchorPoint;
            g.backgroundColor3 = backgroundColor3;
            g.borderColor3 = borderColor3;
            g.backgroundTransparency = backgroundTransparency;
            g.borderSizePixel = borderSizePixel;
            g.visible = visible;
            g.zIndex = zIndex;
            g.clipsDescendants = clipsDescendants;
            g.rotation = rotation;
        }
    }
}
