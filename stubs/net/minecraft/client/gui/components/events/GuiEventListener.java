/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.events.GuiEventListener (no registry here serves it). */
package net.minecraft.client.gui.components.events;

/** Something that takes the mouse and keyboard. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char c, int modifiers) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    /**
     * In this stub setFocused does nothing and isFocused always gives false, whereas in the game
     * both are abstract and every listener implements them.
     */
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
