package com.garroTo.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Silk icon management: maps Roblox-style class names or keyword names directly
 * to local Silk icon PNG files for rendering in ScriptBuilder GUI.
 */
public final class SilkIcons {

    /**
     * There is one entry per distinct sanitized name, and entries are never removed.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final ResourceLocation FALLBACK = ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/icons/brick.png");

    /**
     * Gets the ResourceLocation for a given Silk icon file name (without extension).
     * Sanitizes the string so it safely forms a loadable textures/icons/name.png path.
     *
     * @param name The icon name (e.g. "brick", "bug", "camera_edit")
     * @return ResourceLocation of the icon texture
     */
    public static ResourceLocation get(String name) {
        // Null or empty names return the brick fallback directly and are not cached.
        if (name == null || name.isEmpty()) {
            return FALLBACK;
        }

        // Sanitize name: lowercase, alphanumeric, underscores, dots, dashes
        String sanitized = name.toLowerCase().trim().replaceAll("[^a-z0-9_.-]", "_");

        // Inputs that sanitize alike share one entry, e.g. " Camera Edit" becomes "camera_edit".
        // Only the allowed path characters remain.
        return CACHE.computeIfAbsent(sanitized, k -> {
            try {
                // ResourceLocation rejects invalid paths by throwing, and any failure maps to the
                // fallback. Whether the PNG exists is not checked here.
                return ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "textures/icons/" + k + ".png");
            } catch (Throwable t) {
                return FALLBACK;
            }
        });
    }

    /**
     * Renders an icon at the specified position with standard 16x16 scaling.
     *
     * @param g GuiGraphics instance
     * @param iconName Silk icon name on disk
     * @param x Left position
     * @param y Top position
     */
    public static void render(GuiGraphics g, String iconName, int x, int y) {
        render(g, iconName, x, y, 16, 16);
    }

    /**
     * Renders an icon at a specific size with full alpha blending.
     */
    public static void render(GuiGraphics g, String iconName, int x, int y, int width, int height) {
        ResourceLocation loc = get(iconName);
        try {
            // Blending keeps icon transparency and is switched off again after the draw.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The texture size passed equals the draw size, so the whole image is scaled into
            // width×height from UV 0,0.
            g.blit(loc, x, y, 0, 0, width, height, width, height);
            RenderSystem.disableBlend();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Retrieves the appropriate Silk icon name for a given Roblox class name.
     *
     * @param className Roblox class name (e.g. "Part", "Script", "Folder")
     * @return Matching icon name (e.g. "part", "script", "folder"), or "part" for empty input
     */
    public static String getIconForClass(String className) {
        if (className == null || className.isEmpty()) {
            return "part";
        }

        // This uses the same sanitizing as get, so unmapped names pass through as icon names, e.g.
        // "Folder" becomes "folder" and "Right Arm" becomes "right_arm".
        String lower = className.toLowerCase().trim().replaceAll("[^a-z0-9_.-]", "_");

        return switch (lower) {
            case "wedgepart", "cornerwedgepart", "trusspart", "meshpart", "basepart", "right_arm", "left_arm", "right_leg", "left_leg", "torso", "head", "humanoidrootpart" -> "part";
            case "weldconstraint", "snap", "manualweld" -> "weld";
            case "replicatedfirst" -> "replicatedstorage";
            case "keyframesequence", "animator" -> "animation";
            case "hopperbin" -> "tool";
            case "minecraftmobmodel" -> "model";
            default -> lower;
        };
    }
}
