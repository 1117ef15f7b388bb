/*
 * Holds the dark theme's ARGB palette and thin drawing helpers that forward to RoundedRenderer, so
 * the panels draw surfaces, pills, circles and shadowed cards through one place. drawCard paints a
 * layered shadow first and the card over it, so the card covers the shadow's center only because
 * of that order. playClickSound plays the stock UI click through Minecraft's sound manager.
 */
package com.garroTo.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * Shared drawing helpers for the script builder UI.
 */
public final class RenderUtil {

    public static final int BACKGROUND = 0xFF141218;      // Deep Charcoal
    /**
     * The top byte 0xB3 is 179 of 255, about 70% opacity, so the screen behind stays faintly
     * visible.
     */
    public static final int SCRIM = 0xB3141218;           // 70% Background overlay
    public static final int SURFACE = 0xFF1E1B24;         // Dark Surface
    public static final int ELEVATED_SURFACE = 0xFF282530;// Solid Elevated Surface
    public static final int SURFACE_HIGHLIGHT = 0xFF353140;// Hover/Surface Highlight
    public static final int PRIMARY = 0xFFD0BCFF;         // Lavender
    public static final int PRIMARY_CONTAINER = 0xFF4F378B;// Deep Purple
    public static final int ON_PRIMARY_CONTAINER = 0xFFEADDFF;
    public static final int PRIMARY_TEXT = 0xFFE6E1E5;    // Off-white Text
    public static final int SECONDARY_TEXT = 0xFF938F99;  // Purple-gray Secondary Text
    public static final int OUTLINE_VARIANT = 0xFF49454F; // Border
    
    public static final int ACCENT_BLUE = 0xFF3897F0;
    public static final int ACCENT_GREEN = 0xFF4CAF50;
    public static final int ACCENT_RED = 0xFFF44336;
    public static final int ACCENT_ORANGE = 0xFFFF9800;

    private static final int SHADOW_COLOR = 0xFF000000;

    private RenderUtil() {
    }

    /**
     * Plays the standard Minecraft UI button click sound.
     */
    public static void playClickSound() {
        // Any Throwable is swallowed, so a failure to play the sound never stops the click handler
        // that called this.
        try {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(
                            SoundEvents.UI_BUTTON_CLICK, 1.0f));
        } catch (Throwable ignored) {
            // Click sound is best-effort
        }
    }

    public static void drawScrim(GuiGraphics guiGraphics, int width, int height) {
        // A radius of 0 draws a plain rectangle over the whole screen area passed in.
        RoundedRenderer.drawRoundedRect(guiGraphics, 0.0f, 0.0f, width, height, 0.0f, SCRIM);
    }

    public static void drawSurface(
            GuiGraphics guiGraphics,
            float x,
            float y,
            float width,
            float height,
            float radius,
            int color
    ) {
        RoundedRenderer.drawRoundedRect(guiGraphics, x, y, width, height, radius, color);
    }

    public static void drawCard(
            GuiGraphics guiGraphics,
            float x,
            float y,
            float width,
            float height,
            float radius,
            int color,
            float elevation
    ) {
        drawShadow(guiGraphics, x, y, width, height, radius, elevation);
        RoundedRenderer.drawRoundedRect(guiGraphics, x, y, width, height, radius, color);
    }

    public static void drawShadow(
            GuiGraphics guiGraphics,
            float x,
            float y,
            float width,
            float height,
            float radius,
            float elevation
    ) {
        // An elevation of zero or less draws no shadow at all.
        if (elevation <= 0.0f) {
            return;
        }

        // The layer count is the elevation rounded and then clamped to 1..5, so 2.6 gives 3 layers
        // and 12 gives 5.
        int layers = Math.max(1, Math.min(5, Math.round(elevation)));
        // Layers are drawn from the widest down to the narrowest, so the stacked translucent
        // rectangles build up darkness toward the center. Layer 3, for example, spreads 5.4 px on
        // each side with a 3.6 px downward shift, covering y - 1.8 to y + height + 9.0.
        for (int layer = layers; layer >= 1; layer--) {
            float spread = layer * 1.8f;
            float yOffset = layer * 1.2f;
            // Alpha runs from 26 at layer 1 down to 10 at layer 5, so the floor of 10 is reached
            // only by the outermost layer.
            int alpha = Math.max(10, 30 - (layer * 4));

            RoundedRenderer.drawRoundedRect(
                    guiGraphics,
                    x - spread,
                    y + yOffset - spread,
                    width + (spread * 2.0f),
                    height + (spread * 2.0f),
                    radius + spread,
                    ColorUtil.withAlpha(SHADOW_COLOR, alpha)
            );
        }
    }

    /**
     * The pill and circle helpers add nothing beyond forwarding to RoundedRenderer with the same
     * arguments.
     */
    public static void drawPill(
            GuiGraphics guiGraphics,
            float x,
            float y,
            float width,
            float height,
            int color
    ) {
        RoundedRenderer.drawPill(guiGraphics, x, y, width, height, color);
    }

    public static void drawCircle(
            GuiGraphics guiGraphics,
            float centerX,
            float centerY,
            float radius,
            int color
    ) {
        RoundedRenderer.drawCircle(guiGraphics, centerX, centerY, radius, color);
    }
}
