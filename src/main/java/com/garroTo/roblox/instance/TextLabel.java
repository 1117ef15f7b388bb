/*
 * Holds the text and its styling for a GUI label on top of GuiObject, and copies them onto clones
 * after the base properties. String setters turn null into the default, color setters ignore null
 * and keep the current color, and the two transparencies are clamped to 0..1.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Color3;

public class TextLabel extends GuiObject {

    private String text = "";
    private Color3 textColor3 = Color3.WHITE;
    private Color3 textStrokeColor3 = Color3.BLACK;
    private double textTransparency = 0;
    private double textStrokeTransparency = 0;
    private boolean textScaled = false;
    private double textSize = 14;
    private String font = "SourceSans";
    private String textXAlignment = "Center";
    private String textYAlignment = "Center";

    public TextLabel() { super("TextLabel"); }

    public TextLabel(String className) { super(className); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text != null ? text : ""; }

    public Color3 getTextColor3() { return textColor3; }
    /**
     * A null color is ignored, so the previous color stays rather than going back to white; the
     * stroke color below behaves the same way.
     */
    public void setTextColor3(Color3 c) { if (c != null) this.textColor3 = c; }

    public Color3 getTextStrokeColor3() { return textStrokeColor3; }
    public void setTextStrokeColor3(Color3 c) { if (c != null) this.textStrokeColor3 = c; }

    public double getTextTransparency() { return textTransparency; }
    /**
     * Clamped, so 2 becomes 1 and -1 becomes 0; textSize below has no such limit and takes any
     * value.
     */
    public void setTextTransparency(double t) { this.textTransparency = Math.clamp(t, 0, 1); }

    public double getTextStrokeTransparency() { return textStrokeTransparency; }
    public void setTextStrokeTransparency(double t) { this.textStrokeTransparency = Math.clamp(t, 0, 1); }

    public boolean isTextScaled() { return textScaled; }
    public void setTextScaled(boolean textScaled) { this.textScaled = textScaled; }

    public double getTextSize() { return textSize; }
    public void setTextSize(double textSize) { this.textSize = textSize; }

    public String getFont() { return font; }
    public void setFont(String font) { this.font = font != null ? font : "SourceSans"; }

    public String getTextXAlignment() { return textXAlignment; }
    public void setTextXAlignment(String a) { this.textXAlignment = a != null ? a : "Center"; }

    public String getTextYAlignment() { return textYAlignment; }
    public void setTextYAlignment(String a) { this.textYAlignment = a != null ? a : "Center"; }

    @Override
    protected void copyPropertiesTo(Instance target) {
        // Base GuiObject properties are copied first, then the text fields through the same
        // setters scripts use, so the copied values are clamped and defaulted the same way.
        super.copyPropertiesTo(target);
        if (target instanceof TextLabel tl) {
            tl.setText(getText());
            tl.setTextColor3(getTextColor3());
            tl.setTextStrokeColor3(getTextStrokeColor3());
            tl.setTextTransparency(getTextTransparency());
            tl.setTextStrokeTransparency(getTextStrokeTransparency());
            tl.setTextScaled(isTextScaled());
            tl.setTextSize(getTextSize());
            tl.setFont(getFont());
            tl.setTextXAlignment(getTextXAlignment());
            tl.setTextYAlignment(getTextYAlignment());
        }
    }
}
