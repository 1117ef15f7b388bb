/* Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler (no registry here serves it). */
package net.minecraft.client;

/** The cursor position in window pixels, and whether the game holds the cursor. */
public class MouseHandler {
    private double xpos, ypos;
    private boolean grabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return grabbed; }
    public void grabMouse() { grabbed = true; }
    public void releaseMouse() { grabbed = false; }
    public boolean isRightPressed() { return false; }

    /** Host input: moves the cursor. */
    public void setPosition(double x, double y) { xpos = x; ypos = y; }
}
