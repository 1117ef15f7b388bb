/*
 * Stores the settings of a Trail instance behind getters and setters: two attachment references,
 * colour, transparency and width-scale sequences, lifetime, length and light-emission numbers, an
 * enabled flag and a texture string. The sequence and texture setters keep their fields non-null,
 * while the other setters store whatever they receive.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.ColorSequence;
import com.garroTo.roblox.math.NumberSequence;

public class Trail extends Instance {
    private Attachment attachment0;
    private Attachment attachment1;
    /**
     * Each sequence starts as a single-value sequence: white colour, zero transparency and a width
     * scale of 1.
     */
    private ColorSequence color = new ColorSequence(Color3.WHITE);
    private NumberSequence transparency = new NumberSequence(0.0F);
    private NumberSequence widthScale = new NumberSequence(1.0F);
    private double lifetime = 1;
    private double minLength = 0.1;
    private double maxLength = 0;
    private double lightEmission = 0;
    private boolean enabled = true;
    private String texture = "";
    public Trail() { super("Trail"); }
    public Attachment getAttachment0() { return attachment0; } public void setAttachment0(Attachment v) { attachment0 = v; }
    public Attachment getAttachment1() { return attachment1; } public void setAttachment1(Attachment v) { attachment1 = v; }
    /**
     * A null argument is ignored, which leaves the previous sequence in place rather than
     * restoring the default; the next two setters behave the same way.
     */
    public ColorSequence getColor() { return color; } public void setColor(ColorSequence v) { if(v!=null) this.color=v; }
    public NumberSequence getTransparency() { return transparency; } public void setTransparency(NumberSequence v) { if(v!=null) this.transparency=v; }
    public NumberSequence getWidthScale() { return widthScale; } public void setWidthScale(NumberSequence v) { if(v!=null) this.widthScale=v; }
    public double getLifetime() { return lifetime; } public void setLifetime(double v) { lifetime=v; }
    public double getMinLength() { return minLength; } public void setMinLength(double v) { minLength=v; }
    public double getMaxLength() { return maxLength; } public void setMaxLength(double v) { maxLength=v; }
    public double getLightEmission() { return lightEmission; } public void setLightEmission(double v) { lightEmission=v; }
    public boolean isEnabled() { return enabled; } public void setEnabled(boolean v) { enabled=v; }
    /**
     * Null becomes the empty string, so getTexture never returns null.
     */
    public String getTexture() { return texture; } public void setTexture(String v) { this.texture=v!=null?v:""; }
}
