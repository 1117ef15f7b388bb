package com.garroTo.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads a custom skin from the user's Downloads folder for the "dev" player and players whose name starts with "dummy".
 */
public class DevSkinLoader {

    /**
     * One texture and one slim flag are shared by every matching player, so all of them get the
     * same skin.
     */
    private static ResourceLocation cachedSkin = null;
    private static long lastModified = -1L;
    private static Boolean customSkinIsSlim = null;
    private static long lastCheckTime = 0;

    /**
     * Detects if the custom skin for the given player is a slim (Alex) or classic (Steve) model.
     */
    public static boolean isSlim(String playerName, boolean defaultIsSlim) {
        if (playerName == null) return defaultIsSlim;
        // Matching ignores case, so "Dev" and "DummyBot" both match.
        String lower = playerName.toLowerCase();
        boolean custom = "dev".equals(lower) || lower.startsWith("dummy");
        if (!custom) return defaultIsSlim;
        // Until a skin has been read, the caller's default is returned.
        if (customSkinIsSlim != null) {
            return customSkinIsSlim;
        }
        return defaultIsSlim;
    }

    /**
     * Retrieves the dynamic dev skin from disk if enabled for the given player.
     *
     * @param playerName The username of the target player.
     * @param defaultSkin The default skin if no custom skin is configured or found.
     * @return The dynamic skin location, or defaultSkin.
     */
    public static ResourceLocation getSkin(String playerName, ResourceLocation defaultSkin) {
        if (playerName == null) return defaultSkin;
        String lower = playerName.toLowerCase();
        boolean custom = "dev".equals(lower) || lower.startsWith("dummy");
        if (!custom) {
            return defaultSkin;
        }

        long now = System.currentTimeMillis();
        // Once a skin is cached, the disk is checked at most every 5 seconds. Until then, every
        // call scans again.
        if (cachedSkin != null && (now - lastCheckTime) < 5000) {
            return cachedSkin;
        }
        lastCheckTime = now;

        try {
            String userHome = System.getProperty("user.home");
            java.io.File dl = new java.io.File(userHome, "Downloads");
            java.io.File skinFile = new java.io.File(dl, "template_dummy.png");

            // Search for other png files if template_dummy.png is missing
            if (!skinFile.exists()) {
                // Search order is template_dummy.png, then a png whose name contains "dummy" or
                // "template", then one containing "skin", then any png. listFiles gives no order,
                // so "first" depends on the file system. It returns null if Downloads is missing.
                java.io.File[] pngs = dl.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
                if (pngs != null && pngs.length > 0) {
                    for (java.io.File f : pngs) {
                        String low = f.getName().toLowerCase();
                        if (low.contains("dummy") || low.contains("template")) {
                            skinFile = f;
                            break;
                        }
                    }
                    // skinFile still names the missing template file unless a match replaced it,
                    // so exists() means "nothing found yet".
                    if (!skinFile.exists()) {
                        for (java.io.File f : pngs) {
                            if (f.getName().toLowerCase().contains("skin")) {
                                skinFile = f;
                                break;
                            }
                        }
                    }
                    if (!skinFile.exists()) {
                        skinFile = pngs[0];
                    }
                }
            }

            if (!skinFile.exists()) {
                return defaultSkin;
            }

            long mod = skinFile.lastModified();
            // A reload happens only when nothing is cached or the file's modification time has
            // changed.
            if (cachedSkin == null || mod != lastModified) {
                try (java.io.InputStream in = new java.io.FileInputStream(skinFile)) {
                    com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);

                    // Detect if the skin is Slim (Alex) or Classic (Steve) by checking pixel alpha at right arm end (x=55, y=20)
                    // A PNG smaller than the skin layout fails here; its image is released.
                    int pixel;
                    try {
                        pixel = image.getPixelRGBA(55, 20);
                    } catch (RuntimeException e) {
                        image.close();
                        throw e;
                    }
                    // The top byte of the packed pixel is alpha, from 0 to 255. Zero means the
                    // pixel is transparent, which is read as a slim skin.
                    int alpha = (pixel >> 24) & 0xFF;
                    customSkinIsSlim = (alpha == 0);

                    net.minecraft.client.renderer.texture.DynamicTexture texture = new net.minecraft.client.renderer.texture.DynamicTexture(image);

                    ResourceLocation devSkinId = ResourceLocation.fromNamespaceAndPath("sb", "dev_custom_skin");
                    // Registering under the same id each time replaces the earlier texture, while
                    // cachedSkin keeps the same location.
                    net.minecraft.client.Minecraft.getInstance().getTextureManager().register(devSkinId, texture);

                    cachedSkin = devSkinId;
                    lastModified = mod;
                    System.out.println("[DevSkinLoader] Loaded custom skin for Dev from: " + skinFile.getAbsolutePath() + " (isSlim=" + customSkinIsSlim + ")");
                }
            }

            // Return the cached skin
            if (cachedSkin == null) {
                return defaultSkin;
            }
            return cachedSkin;
        } catch (Throwable t) {
            System.err.println("[DevSkinLoader] Failed to load custom skin for Dev: " + t.getMessage());
            return defaultSkin;
        }
    }
}
