/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font (no registry here serves it). */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed width per character; drawing does nothing. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** Breaks text into lines no wider than maxWidth, at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }

    /** Returns the x after the text, as the game's does. */
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }
}
