/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractWidget (no registry here serves it). */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget at a place on the screen that takes focus when clicked. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int x, y, width, height;
    public boolean visible = true, active = true;
    private boolean focused;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && active && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Unlike the game's widget, a left click inside the bounds only returns true here: no click
     * sound plays and no onClick handler runs.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return button == 0 && isMouseOver(mouseX, mouseY); }

    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
