/*
 * Draws a two-column dashboard and handles clicks on it. render and mouseClicked each recompute
 * the same layout from the panel rectangle. The left column lists fixed key slots with the script
 * mapped to each in KEYBIND_SCRIPTS. The right column shows the styles reported by RigSyncManager
 * and PartWorldRenderer and a Reset Rig button. That button is the only click target, and
 * mouseClicked finds it by repeating render's vertical offsets, so the two must change together.
 */
package com.garroTo.client.gui;

import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.renderer.PartWorldRenderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Two-pane dashboard panel.
 * Left Pane: Keybind Slots mapping (Script files to keys).
 * Right Pane: Current rig and part rendering styles, with a rig reset button.
 */
public class MovesetDeckView {

    /**
     * Shared, mutable map from key letter to script file name, filled with four entries at class
     * load. Any slot missing from it shows the unassigned text.
     */
    public static final Map<String, String> KEYBIND_SCRIPTS = new HashMap<>();
    static {
        KEYBIND_SCRIPTS.put("Z", "StarGlitcher.luau");
        KEYBIND_SCRIPTS.put("X", "ANNIHLO.luau");
        KEYBIND_SCRIPTS.put("C", "SpectrumGlitcher.luau");
        KEYBIND_SCRIPTS.put("V", "Pandora.luau");
    }

    /**
     * The left pane is 48% of the width, and the right pane takes the rest after 8 px outer
     * margins and a 12 px gap. For width 400, leftW is 192, rightX is x + 212 and rightW is 180,
     * so the right pane ends at x + 392, leaving 8 px on that side too.
     */
    public static void render(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY) {
        int leftW = (int)(width * 0.48);
        int leftX = x + 8;
        int topY = y + 8;
        int panelH = height - 16;

        int rightX = leftX + leftW + 12;
        int rightW = width - (leftW + 28);

        // Draw Left Panel: Keybind Deck Selection
        RenderUtil.drawSurface(g, leftX, topY, leftW, panelH, 6.0f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, leftX, topY, leftW, panelH, 6.0f, 1.0f, RenderUtil.OUTLINE_VARIANT);

        SilkIcons.render(g, "keyboard", leftX + 8, topY + 6);
        g.drawString(font, "Quick Keybind Slots", leftX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        // Mapping list
        int itemY = topY + 28;
        // Seven rows are drawn, each 20 px tall on a 24 px step. Only Z, X, C and V have map
        // entries here, so B, G and R show the placeholder.
        String[] keys = { "Z", "X", "C", "V", "B", "G", "R" };
        for (String key : keys) {
            // The hover bounds are inclusive on all sides and inset 8 px from the pane edges,
            // matching the row background.
            boolean isHover = (mouseX >= leftX + 8 && mouseX <= leftX + leftW - 8 && mouseY >= itemY && mouseY <= itemY + 20);
            int bg = isHover ? RenderUtil.SURFACE_HIGHLIGHT : RenderUtil.SURFACE;
            RenderUtil.drawSurface(g, leftX + 8, itemY, leftW - 16, 20, 4.0f, bg);

            RoundedRenderer.drawPill(g, leftX + 12, itemY + 2, 18, 16, RenderUtil.PRIMARY_CONTAINER);
            g.drawCenteredString(font, key, leftX + 21, itemY + 6, RenderUtil.ON_PRIMARY_CONTAINER);

            String bound = KEYBIND_SCRIPTS.getOrDefault(key, "(Unassigned - Click to set)");
            g.drawString(font, bound, leftX + 36, itemY + 6, RenderUtil.PRIMARY_TEXT, false);
            itemY += 24;
        }

        // Draw Right Panel: Rig Proportions & Poses
        RenderUtil.drawSurface(g, rightX, topY, rightW, panelH, 6.0f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, rightX, topY, rightW, panelH, 6.0f, 1.0f, RenderUtil.OUTLINE_VARIANT);

        SilkIcons.render(g, "user_suit", rightX + 8, topY + 6);
        g.drawString(font, "R6 Rig Proportions & Poses", rightX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        // The rows step 16 px each, then 24 px before the button, putting it at topY + 118.
        int ry = topY + 30;
        g.drawString(font, "Rig Proportions Tuning:", rightX + 12, ry, RenderUtil.PRIMARY_TEXT, false);
        ry += 16;
        g.drawString(font, "• Current Rig Mode: " + RigSyncManager.getRigStyle().displayName, rightX + 12, ry, RenderUtil.SECONDARY_TEXT, false);
        ry += 16;
        g.drawString(font, "• Parts Rendering Style: " + PartWorldRenderer.getPartStyle().displayName, rightX + 12, ry, RenderUtil.SECONDARY_TEXT, false);
        ry += 16;
        g.drawString(font, "• Pure R6 Limb Sync: Active", rightX + 12, ry, RenderUtil.ACCENT_GREEN, false);
        ry += 16;
        g.drawString(font, "• Camera Orbit Distance: Smooth Clamp", rightX + 12, ry, RenderUtil.PRIMARY_TEXT, false);

        ry += 24;
        int btnW = 90;
        // The button is 90 by 22 px. mouseClicked tests exactly this rectangle.
        boolean resetHover = (mouseX >= rightX + 12 && mouseX <= rightX + 12 + btnW && mouseY >= ry && mouseY <= ry + 22);
        RoundedRenderer.drawPill(g, rightX + 12, ry, btnW, 22.0f, resetHover ? RenderUtil.ACCENT_ORANGE : RenderUtil.SURFACE_HIGHLIGHT);
        g.drawCenteredString(font, "Reset Rig", rightX + 12 + btnW / 2, ry + 7, 0xFFFFFFFF);
    }

    /**
     * Returns true only when the click landed on Reset Rig, which plays the click sound and calls
     * RigSyncManager.resetAll. The button argument is not examined, so any mouse button triggers
     * it.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        int leftW = (int)(width * 0.48);
        int rightX = x + 8 + leftW + 12;
        int topY = y + 8;

        // The offsets add up to topY + 118, the same y that render reaches after its four status
        // lines.
        int ry = topY + 30 + 16 + 16 + 16 + 16 + 24; // Align with reset button y
        int btnW = 90;
        if (mouseX >= rightX + 12 && mouseX <= rightX + 12 + btnW && mouseY >= ry && mouseY <= ry + 22) {
            RenderUtil.playClickSound();
            RigSyncManager.resetAll();
            return true;
        }
        return false;
    }
}
