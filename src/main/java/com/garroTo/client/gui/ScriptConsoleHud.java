/*
 * Draws a console panel over the in-game HUD listing the most recent entries from
 * ScriptBuilderScreen's console log. An F9 press flips a static visibility flag in onKey, and
 * onRenderGui reads that flag each frame after the GUI renders. It draws nothing while the flag is
 * off or while any screen is open. With no entries it draws a fixed 32-pixel placeholder panel;
 * otherwise the panel height grows with the number of shown lines, capped at MAX_VISIBLE.
 */
package com.garroTo.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * In-game HUD overlay showing Console Output logs.
 * Shown only while no screen is open, can be toggled with F9.
 */
@EventBusSubscriber(modid = com.garroTo.ScriptBuilderMod.MODID, value = Dist.CLIENT)
public class ScriptConsoleHud {

    /**
     * Starts hidden, so the panel appears only after the first F9 press; the key and render
     * handlers share this flag.
     */
    private static boolean visible = false;
    private static final int MAX_VISIBLE = 12;
    private static final int LINE_HEIGHT = 11;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Only the press toggles, so holding F9 (repeat) or releasing it does not toggle again.
        if (event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_F9 && event.getAction() == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            visible = !visible;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!visible) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;

        GuiGraphics g = event.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth();

        List<ScriptBuilderScreen.LogEntry> entries = ScriptBuilderScreen.getConsoleEntries();
        int count = Math.min(entries.size(), MAX_VISIBLE);
        // Width is capped at 480, but on narrow screens it leaves 10 pixels on each side, since px
        // is 10.
        int panelW = Math.min(480, sw - 20);

        int px = 10;
        int py = 10;

        if (count == 0) {
            int panelH = 32;
            RoundedRenderer.drawRoundedRect(g, px, py, panelW, panelH, 6f, 0xD916131D);
            RoundedRenderer.drawRoundedOutline(g, px, py, panelW, panelH, 6f, 1f, 0x44D0BCFF);
            g.drawString(mc.font, "● Output Console  [F9 to toggle]", px + PAD_X, py + PAD_Y + 2, RenderUtil.PRIMARY, false);
            g.drawString(mc.font, "No console logs yet. Press F8 to open editor.", px + PAD_X, py + PAD_Y + 14, RenderUtil.SECONDARY_TEXT, false);
            return;
        }

        // Adds the 16-pixel header to padding above and below the lines; with 12 lines that is
        // 12*11 + 12 + 16 = 160 pixels.
        int panelH = count * LINE_HEIGHT + PAD_Y * 2 + 16;

        // Drop shadow
        RenderUtil.drawShadow(g, px, py, panelW, panelH, 6f, 2f);

        // Background layer with translucent charcoal
        RoundedRenderer.drawRoundedRect(g, px, py, panelW, panelH, 6f, 0xE616131D);
        RoundedRenderer.drawRoundedOutline(g, px, py, panelW, panelH, 6f, 1f, 0x44D0BCFF);

        // Header bar
        RoundedRenderer.drawRoundedRect(g, px, py, panelW, 16, 6f, 0xFF241F2E);
        g.drawString(mc.font, "● Output Console  [F9 to toggle]", px + PAD_X, py + 4, RenderUtil.PRIMARY, false);
        // Counts every entry, not just the ones shown, so it can exceed MAX_VISIBLE.
        String stats = entries.size() + " logs";
        g.drawString(mc.font, stats, px + panelW - mc.font.width(stats) - PAD_X, py + 4, RenderUtil.SECONDARY_TEXT, false);

        // Lines
        int startIdx = Math.max(0, entries.size() - count);
        int lineY = py + 18 + 3;
        for (int i = startIdx; i < entries.size(); i++) {
            ScriptBuilderScreen.LogEntry e = entries.get(i);
            String timeStr = "[" + e.getFormattedTime() + "] ";
            g.drawString(mc.font, timeStr, px + PAD_X, lineY, RenderUtil.SECONDARY_TEXT, false);
            int timeW = mc.font.width(timeStr);

            int maxTextW = panelW - PAD_X * 2 - timeW;
            String text = e.message;
            if (mc.font.width(text) > maxTextW) {
                // Trims one character at a time until the text plus ellipsis fits, stopping at two
                // characters, so a very narrow panel can still overflow.
                while (mc.font.width(text + "...") > maxTextW && text.length() > 2) {
                    text = text.substring(0, text.length() - 1);
                }
                text = text + "...";
            }
            g.drawString(mc.font, text, px + PAD_X + timeW, lineY, e.type.color, false);
            lineY += LINE_HEIGHT;
        }
    }
}
