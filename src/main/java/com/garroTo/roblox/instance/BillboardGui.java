/*
 * Holds the settings for a GUI drawn at a point in 3D space: which instance it follows, its size,
 * four offset vectors, and enabled and always-on-top flags. It stores these values and nothing
 * more, and its setters replace null with a default.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector3;

/**
 * BillboardGui instance for rendering 2D GUI elements in 3D space.
 */
public class BillboardGui extends Instance {

    /**
     * Null means no explicit adornee, and getAdornee then returns the current parent, so
     * re-parenting changes the target. setAdornee(null) restores that fallback.
     */
    private Instance adornee; // Part to attach to (may be null = use parent)
    private UDim2 size = new UDim2(1.0, 0, 1.0, 0);
    private Vector3 studsOffset = Vector3.ZERO;
    private Vector3 studsOffsetWorldSpace = Vector3.ZERO;
    private Vector3 extentsOffset = Vector3.ZERO;
    private Vector3 extentsOffsetWorldSpace = Vector3.ZERO;
    private boolean enabled = true;
    private boolean alwaysOnTop = true;

    public BillboardGui() {
        super("BillboardGui");
    }

    public Instance getAdornee() { return adornee != null ? adornee : parent; }
    public void setAdornee(Instance adornee) { this.adornee = adornee; }

    public UDim2 getSize() { return size; }
    /**
     * A null size becomes a fresh default UDim2, not the (1.0, 0, 1.0, 0) this field starts with.
     */
    public void setSize(UDim2 size) { this.size = size != null ? size : new UDim2(); }

    public Vector3 getStudsOffset() { return studsOffset; }
    /**
     * Each offset setter stores Vector3.ZERO for null.
     */
    public void setStudsOffset(Vector3 offset) { this.studsOffset = offset != null ? offset : Vector3.ZERO; }

    public Vector3 getStudsOffsetWorldSpace() { return studsOffsetWorldSpace; }
    public void setStudsOffsetWorldSpace(Vector3 offset) { this.studsOffsetWorldSpace = offset != null ? offset : Vector3.ZERO; }

    public Vector3 getExtentsOffset() { return extentsOffset; }
    public void setExtentsOffset(Vector3 offset) { this.extentsOffset = offset != null ? offset : Vector3.ZERO; }

    public Vector3 getExtentsOffsetWorldSpace() { return extentsOffsetWorldSpace; }
    public void setExtentsOffsetWorldSpace(Vector3 offset) { this.extentsOffsetWorldSpace = offset != null ? offset : Vector3.ZERO; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isAlwaysOnTop() { return alwaysOnTop; }
    public void setAlwaysOnTop(boolean alwaysOnTop) { this.alwaysOnTop = alwaysOnTop; }
}
