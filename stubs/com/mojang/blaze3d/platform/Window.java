/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.platform.Window (no registry here serves it). */
package com.mojang.blaze3d.platform;

/** The window's sizes; the window itself is the host's. */
public class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public long getWindow() { return 1L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
