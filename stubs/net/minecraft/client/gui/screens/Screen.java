/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.Screen (no registry here serves it). */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A screen routes input to its widgets as the game does: a click focuses the widget under the
 * cursor; keys and characters go to the focused one; Escape closes the screen.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    /**
     * The title is dropped here, while the game's screen keeps it and returns it from getTitle.
     */
    protected Screen(Component title) {}

    /** Sets the screen up for a window of this size; widgets are rebuilt by init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the widgets are drawn here, while the game's screen draws its background before
        // them.
        for (Renderable r : renderables) r.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled by the screen itself here, while the game's screen also moves
        // focus with Tab and the arrow keys.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }
    public void removed() {}

    public static boolean hasControlDown() { return GLFW.controlDown; }
}
