/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics (no registry here serves it). */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Takes the GUI's drawing calls and draws nothing; text calls return the x after the text. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }
    public void flush() {}
    /**
     * Drawing calls have empty bodies here, unlike the game, where fill, blit, scissor, color,
     * flush and tooltip calls change or draw what is on screen.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fill(int x1, int y1, int x2, int y2, int z, int color) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public void setColor(float r, float g, float b, float a) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void renderTooltip(Font font, Component text, int x, int y) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
}
