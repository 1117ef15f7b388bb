/*
 * Draws a two-column diagnostics panel and handles its two buttons. On each call, render samples
 * live values: frame rate from the Minecraft client, heap use from the Java Runtime, particle and
 * trail counts from their managers, and the number of remote states FDReplicationManager holds.
 * The right column's subsystem lines are fixed text. mouseClicked rebuilds each button rectangle
 * from the same panel arguments, then either requests garbage collection or clears the replication
 * cache, logging to the ScriptBuilderScreen console.
 */
package com.garroTo.client.gui;

import com.garroTo.client.renderer.ParticleSystemManager;
import com.garroTo.client.renderer.TrailSystemManager;
import com.garroTo.client.replication.FDReplicationManager;
import com.garroTo.roblox.services.DataModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Interactive layout panel showing live rendering FPS, Java memory use,
 * active particle/trail counts, synced remote players and subsystem status,
 * with garbage collection and remote cache clearing buttons.
 */
public class PerformanceDebugHud {

    public static void render(GuiGraphics g, Font font, int x, int y, int width, int height, int mouseX, int mouseY, DataModel dm) {
        // Each column takes half the width. For width 400, leftW is 200, rightX is x + 220 and
        // rightW is 172.
        int leftW = (int)(width * 0.5);
        int leftX = x + 8;
        int topY = y + 8;
        int panelH = height - 16;

        int rightX = leftX + leftW + 12;
        int rightW = width - (leftW + 28);

        // Draw Left Panel: Live Performance
        RenderUtil.drawSurface(g, leftX, topY, leftW, panelH, 6.0f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, leftX, topY, leftW, panelH, 6.0f, 1.0f, RenderUtil.OUTLINE_VARIANT);

        SilkIcons.render(g, "chart_bar", leftX + 8, topY + 6);
        g.drawString(font, "Live Performance & Metrics", leftX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        int py = topY + 30;
        Minecraft mc = Minecraft.getInstance();
        int fps = mc.getFps();
        Runtime rt = Runtime.getRuntime();
        // Used heap is the committed total minus the free part. Integer division by 1024 * 1024
        // truncates both figures to whole megabytes.
        long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMB = rt.maxMemory() / (1024 * 1024);

        // The frame-rate line turns green at 50 FPS or more and orange below that.
        g.drawString(font, "• Client Frame Rate: " + fps + " FPS", leftX + 12, py, fps >= 50 ? RenderUtil.ACCENT_GREEN : RenderUtil.ACCENT_ORANGE, false);
        py += 16;
        g.drawString(font, "• JVM Memory: " + usedMB + " MB / " + maxMB + " MB", leftX + 12, py, RenderUtil.PRIMARY_TEXT, false);
        py += 16;
        g.drawString(font, "• Active Particles: " + ParticleSystemManager.getInstance().getActiveParticleCount(), leftX + 12, py, RenderUtil.ACCENT_BLUE, false);
        py += 16;
        g.drawString(font, "• Active Ribbon Trails: " + TrailSystemManager.getInstance().getActiveTrailCount(), leftX + 12, py, RenderUtil.PRIMARY, false);
        py += 16;
        g.drawString(font, "• Synced Remote Players: " + FDReplicationManager.getAllRemoteStates().size(), leftX + 12, py, RenderUtil.SECONDARY_TEXT, false);

        // After four status lines, the garbage collection button sits at topY + 118 and is 110 px
        // wide.
        py += 24;
        int btnW = 110;
        boolean gcHover = (mouseX >= leftX + 12 && mouseX <= leftX + 12 + btnW && mouseY >= py && mouseY <= py + 22);
        RoundedRenderer.drawPill(g, leftX + 12, py, btnW, 22.0f, gcHover ? RenderUtil.PRIMARY_CONTAINER : RenderUtil.SURFACE_HIGHLIGHT);
        g.drawCenteredString(font, "Collect Garbage", leftX + 12 + btnW / 2, py + 7, RenderUtil.PRIMARY_TEXT);

        // Draw Right Panel: Engine Subsystems & Controls
        RenderUtil.drawSurface(g, rightX, topY, rightW, panelH, 6.0f, RenderUtil.ELEVATED_SURFACE);
        RoundedRenderer.drawRoundedOutline(g, rightX, topY, rightW, panelH, 6.0f, 1.0f, RenderUtil.OUTLINE_VARIANT);

        SilkIcons.render(g, "monitor", rightX + 8, topY + 6);
        g.drawString(font, "Engine Subsystems Status", rightX + 28, topY + 10, RenderUtil.PRIMARY_TEXT, false);

        int ry = topY + 30;
        g.drawString(font, "• Cobalt Lua 5.1 / Luau Bridge: ACTIVE", rightX + 12, ry, RenderUtil.ACCENT_GREEN, false);
        ry += 16;
        g.drawString(font, "• STB Vorbis Audio Decoder: MEMORY-SAFE", rightX + 12, ry, RenderUtil.ACCENT_GREEN, false);
        ry += 16;
        g.drawString(font, "• Silk Icons 16x16 Texture Suite: LOADED", rightX + 12, ry, RenderUtil.ACCENT_GREEN, false);
        ry += 16;
        g.drawString(font, "• Full-Duplex Replication: READY", rightX + 12, ry, RenderUtil.PRIMARY, false);

        // The right column has one status line fewer, so this button sits at topY + 102 and is 120
        // px wide.
        ry += 24;
        int btnW2 = 120;
        boolean clearHover = (mouseX >= rightX + 12 && mouseX <= rightX + 12 + btnW2 && mouseY >= ry && mouseY <= ry + 22);
        RoundedRenderer.drawPill(g, rightX + 12, ry, btnW2, 22.0f, clearHover ? RenderUtil.ACCENT_RED : RenderUtil.SURFACE_HIGHLIGHT);
        g.drawCenteredString(font, "Clear Remote Cache", rightX + 12 + btnW2 / 2, ry + 7, 0xFFFFFFFF);
    }

    /**
     * The two buttons sit in different columns, so at most one branch can match. The button
     * argument is not examined.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        int leftW = (int)(width * 0.5);
        int leftX = x + 8;
        int topY = y + 8;

        // GC reclaim
        int py = topY + 30 + 16 + 16 + 16 + 16 + 24;
        // py equals topY + 118 and the literal 110 is the button width, both mirroring render. The
        // test must change if either one does.
        if (mouseX >= leftX + 12 && mouseX <= leftX + 12 + 110 && mouseY >= py && mouseY <= py + 22) {
            RenderUtil.playClickSound();
            // System.gc only asks the JVM to collect, and the JVM may ignore the request.
            System.gc();
            ScriptBuilderScreen.logStaticConsole("[INFO] Garbage collection triggered.");
            return true;
        }

        // Clear Remote Cache
        int rightX = leftX + leftW + 12;
        // Three 16 px steps here, not four, give topY + 102, matching the right column's shorter
        // list of lines.
        int ry = topY + 30 + 16 + 16 + 16 + 24;
        if (mouseX >= rightX + 12 && mouseX <= rightX + 12 + 120 && mouseY >= ry && mouseY <= ry + 22) {
            RenderUtil.playClickSound();
            FDReplicationManager.clearAll();
            ScriptBuilderScreen.logStaticConsole("[INFO] Remote replication cache cleared.");
            return true;
        }

        return false;
    }
}
