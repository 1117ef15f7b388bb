/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.Renderable (no registry here serves it). */
package net.minecraft.client.gui.components;

@FunctionalInterface
public interface Renderable {
    void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
