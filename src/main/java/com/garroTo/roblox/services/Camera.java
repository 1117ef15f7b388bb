/*
 * Keeps a camera's frame, focus, camera type and field of view as plain state, with no logic
 * linking them.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.math.CFrame;

public class Camera extends Instance {
    private CFrame cframe = CFrame.IDENTITY;
    private CFrame focus = CFrame.IDENTITY;
    private String cameraType = "Custom";
    private double fieldOfView = 70;

    public Camera() { super("Camera"); }
    public CFrame getCFrame() { return cframe; }
    /**
     * Null resets to CFrame.IDENTITY, so getCFrame never returns null; setFocus does the same for
     * the focus.
     */
    public void setCFrame(CFrame cframe) { this.cframe = cframe != null ? cframe : CFrame.IDENTITY; }
    /**
     * Aliases of getCFrame and setCFrame that share the same field.
     */
    public CFrame getCoordinateFrame() { return getCFrame(); }
    public void setCoordinateFrame(CFrame cframe) { setCFrame(cframe); }
    public CFrame getFocus() { return focus; }
    public void setFocus(CFrame focus) { this.focus = focus != null ? focus : CFrame.IDENTITY; }
    public String getCameraType() { return cameraType; }
    public void setCameraType(String cameraType) { this.cameraType = cameraType != null ? cameraType : "Custom"; }
    public double getFieldOfView() { return fieldOfView; }
    /**
     * Stored as given; no range is enforced on the value.
     */
    public void setFieldOfView(double fieldOfView) { this.fieldOfView = fieldOfView; }
}
