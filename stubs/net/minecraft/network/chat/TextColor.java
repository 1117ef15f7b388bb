/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.TextColor (no registry here serves it). */
package net.minecraft.network.chat;

public final class TextColor {
    private final int rgb;

    private TextColor(int rgb) { this.rgb = rgb; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public int getValue() { return rgb; }
}
