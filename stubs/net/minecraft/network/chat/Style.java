/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Style (no registry here serves it). */
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

/** Colour and font of a piece of text. */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final ResourceLocation font;

    private Style(TextColor color, ResourceLocation font) { this.color = color; this.font = font; }

    public TextColor getColor() { return color; }
    public ResourceLocation getFont() { return font; }
    public Style withColor(TextColor color) { return new Style(color, font); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withFont(ResourceLocation font) { return new Style(color, font); }
}
