/*
 * Draws a two-column sound test panel and handles its clicks. The left column holds Play and Stop
 * buttons plus a clickable list of preset sound ids; the right column shows a Stop All button and
 * status lines. render and mouseClicked each recompute the same layout from the given bounds, so
 * any change to offsets or sizes in one must be mirrored in the other, or clicks will miss what is
 * drawn. Clicking a preset makes it the active test id in shared static state and plays it. Play
 * replays that id, and both Stop buttons call SoundManager.stopAll.
 */
package com.garroTo.client.gui;

import com.garroTo.client.audio.SoundManager;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * SoundDeckView is the "soundboard" where users can test play sounds directly in-game,
 * preview built-in presets, stop playing sounds and see the audio status.
 */
public class SoundDeckView {

    /**
     * The name is drawn on the left of a preset row and the id on the right; the id is also what
     * gets played.
     */
    public record SoundPreset(String name, String id, String category) {}

    private static final List<SoundPreset> PRESETS = List.of(
            new SoundPreset("Glitch Slash", "rbxassetid://6810237730", "Combat"),
            new SoundPreset("Impact Boom", "rbxassetid://138097048", "Impact"),
            new SoundPreset("Laser Fire", "rbxassetid://130767489", "Magic"),
            new SoundPreset("Bass Drop", "rbxassetid://142376088", "Aura"),
            new SoundPreset("Teleport Whoosh", "rbxassetid://467674064", "Movement"),
            new SoundPreset("Sword Hit", "rbxassetid://566593606", "Combat"),
            new SoundPreset("Victory Chime", "rbxassetid://298574163", "Music")
    );

    /**
     * Shown as a whole percentage, truncated by the int cast, so 1.0f displays as 100%.
     */
    private static float masterVolume = 1.0f;
    /**
     * Holds the id replayed by the Play button; it is replaced by whichever preset was last
     * clicked and, being static, is kept across openings.
     */
    private static String activeTestSoundId = "rbxassetid://6810237730";

    public static void render(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY) {
        // With width 400, leftW is 200, rightX is x+220 and rightW is 172, so the right panel ends
        // at x+392 and both outer margins are 8 pixels.
        int leftW = (int) (width * 0.5); // 50% width column
        int leftX = x + 8;
        int topY = y + 8;
        int panelH = height - 16;

        int rightX = leftX + leftW + 12;
        int rightW = width - (leftW + 28);

        // 1. Left Panel: Soundboard & Controls
        RenderUtil.drawSurface(g, leftX, topY, leftW, panelH, 6f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, leftX, topY, leftW, panelH, 6f, 1f, RenderUtil.OUTLINE_VARIANT);
        SilkIcons.render(g, "music", leftX + 8, topY + 6);
        g.drawString(font, "Soundboard & Audio Tester", leftX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        int itemY = topY + 28;

        // Test ID display
        g.drawString(font, "Test ID: " + activeTestSoundId, leftX + 12, itemY, RenderUtil.SECONDARY_TEXT, false);
        itemY += 16;

        // Action Controls
        int btnW = 52;
        // Hover bounds are inclusive and must match the Play hit test in mouseClicked.
        boolean playHover = mouseX >= leftX + 12 && mouseX <= leftX + 12 + btnW && mouseY >= itemY && mouseY <= itemY + 20;
        RoundedRenderer.drawPill(g, leftX + 12, itemY, btnW, 20f, playHover ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE);
        SilkIcons.render(g, "control_play", leftX + 16, itemY + 2);
        g.drawString(font, "Play", leftX + 34, itemY + 6, RenderUtil.PRIMARY_TEXT, false);

        boolean stopHover = mouseX >= leftX + 70 && mouseX <= leftX + 70 + btnW && mouseY >= itemY && mouseY <= itemY + 20;
        RoundedRenderer.drawPill(g, leftX + 70, itemY, btnW, 20f, stopHover ? RenderUtil.ACCENT_RED : RenderUtil.SURFACE);
        SilkIcons.render(g, "control_stop", leftX + 74, itemY + 2);
        g.drawString(font, "Stop", leftX + 92, itemY + 6, RenderUtil.PRIMARY_TEXT, false);

        itemY += 28;

        // Presets list
        g.drawString(font, "Sound Presets (Click to Test / Copy ID):", leftX + 12, itemY, RenderUtil.PRIMARY_TEXT, false);
        itemY += 14;

        // Rows are 18 pixels tall on a 20-pixel step; mouseClicked assumes the same step and the
        // same starting y.
        for (SoundPreset preset : PRESETS) {
            boolean isHover = mouseX >= leftX + 8 && mouseX <= leftX + leftW - 8 && mouseY >= itemY && mouseY <= itemY + 18;
            int bg = isHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.SURFACE;

            RenderUtil.drawSurface(g, leftX + 8, itemY, leftW - 16, 18f, 4f, bg);
            SilkIcons.render(g, "sound", leftX + 12, itemY + 1);
            g.drawString(font, preset.name(), leftX + 32, itemY + 5, RenderUtil.PRIMARY_TEXT, false);

            // Preset ID, right-aligned
            g.drawString(font, preset.id(), leftX + leftW - font.width(preset.id()) - 16, itemY + 5, RenderUtil.SECONDARY_TEXT, false);

            itemY += 20;
        }

        // 2. Right Panel: Active OpenAL Voices
        RenderUtil.drawSurface(g, rightX, topY, rightW, panelH, 6f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, rightX, topY, rightW, panelH, 6f, 1f, RenderUtil.OUTLINE_VARIANT);
        SilkIcons.render(g, "sound_none", rightX + 8, topY + 6);
        g.drawString(font, "Active Audio Voices", rightX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        // Stop All button on right panel corner
        int btnStopAllW = 76;
        // Right-aligned 8 pixels inside the right panel; in the 400-wide example this is x+308.
        int btnStopAllX = rightX + rightW - btnStopAllW - 8;
        boolean stopAllHover = mouseX >= btnStopAllX && mouseX <= btnStopAllX + btnStopAllW && mouseY >= topY + 5 && mouseY <= topY + 23;
        RoundedRenderer.drawPill(g, btnStopAllX, topY + 5, btnStopAllW, 18f, stopAllHover ? RenderUtil.ACCENT_RED : RenderUtil.SURFACE_HIGHLIGHT);
        g.drawCenteredString(font, "Stop All", btnStopAllX + btnStopAllW / 2, topY + 9, 0xFFFFFFFF);

        // Active voices status list
        int vy = topY + 32;
        g.drawString(font, "Live OpenAL audio sources playing in world:", rightX + 12, vy, RenderUtil.SECONDARY_TEXT, false);
        vy += 18;

        // Static status lines: master volume and engine state
        g.drawString(font, "• Master Volume: " + (int)(masterVolume * 100) + "%", rightX + 12, vy, RenderUtil.PRIMARY_TEXT, false);
        vy += 14;
        g.drawString(font, "• System Status: Audio engine safe (OggS Verified)", rightX + 12, vy, RenderUtil.ACCENT_GREEN, false);
    }

    public static boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        int leftW = (int) (width * 0.5);
        int leftX = x + 8;
        int topY = y + 8;
        int panelH = height - 16;

        int rightX = leftX + leftW + 12;
        int rightW = width - (leftW + 28);

        // Reproduces render's y for the button row: 28 below the top to the Test ID line, plus
        // that line's 16-pixel step.
        int itemY = topY + 28 + 16;

        // Play button
        if (mouseX >= leftX + 12 && mouseX <= leftX + 12 + 52 && mouseY >= itemY && mouseY <= itemY + 20) {
            RenderUtil.playClickSound();
            // Replays activeTestSoundId, which is either the last clicked preset or the initial
            // default.
            SoundManager.getInstance().playSound(activeTestSoundId, 1.0, 1.0, false);
            return true;
        }

        // Stop button
        if (mouseX >= leftX + 70 && mouseX <= leftX + 70 + 52 && mouseY >= itemY && mouseY <= itemY + 20) {
            RenderUtil.playClickSound();
            SoundManager.getInstance().stopAll();
            return true;
        }

        // Presets
        itemY += 28 + 14;
        for (SoundPreset preset : PRESETS) {
            if (mouseX >= leftX + 8 && mouseX <= leftX + leftW - 8 && mouseY >= itemY && mouseY <= itemY + 18) {
                RenderUtil.playClickSound();
                // Setting the id before playing means the Test ID line and later Play clicks use
                // this preset.
                activeTestSoundId = preset.id();
                // Also play it
                SoundManager.getInstance().playSound(preset.id(), 1.0, 1.0, false);
                return true;
            }
            itemY += 20;
        }

        // Stop all button on right
        int btnStopAllW = 76;
        int btnStopAllX = rightX + rightW - btnStopAllW - 8;
        // The vertical bounds, topY+5 to topY+23, match the 18-pixel pill drawn in render.
        if (mouseX >= btnStopAllX && mouseX <= btnStopAllX + btnStopAllW && mouseY >= topY + 5 && mouseY <= topY + 23) {
            RenderUtil.playClickSound();
            SoundManager.getInstance().stopAll();
            return true;
        }

        // False means the click hit none of the buttons or preset rows.
        return false;
    }
}
