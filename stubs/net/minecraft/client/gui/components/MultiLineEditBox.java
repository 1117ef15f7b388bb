/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.MultiLineEditBox (no registry here serves it). */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A multi-line text box that keeps its text: typed characters insert, Enter adds a newline, Backspace deletes, Ctrl+V pastes the clipboard. */
public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private int cursor;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    /** Replaces the text and puts the cursor at its end. */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        this.cursor = this.value.length();
    }

    private void insert(String text) {
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ') return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (!net.minecraft.client.gui.screens.Screen.hasControlDown()) return false;
                insert(net.minecraft.client.Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            default -> { return false; }
        }
        return true;
    }
}
