/*
 * Applies a bloom post-processing chain to the main render target after the level is drawn each
 * frame. The chain is built lazily on the first AFTER_LEVEL stage with a loaded level, and all
 * state is static. A failed build or failed resize leaves the chain null with initAttempted set,
 * which keeps bloom off for the rest of the session, while setEnabled only gates the per-frame
 * pass.
 */
package com.garroTo.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages full-screen Bloom post-processing.
 */
@EventBusSubscriber(modid = com.garroTo.ScriptBuilderMod.MODID, value = Dist.CLIENT)
public class BloomManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BloomManager.class);
    private static final ResourceLocation BLOOM_LOCATION = ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "shaders/post/bloom.json");
    
    private static PostChain bloomChain;
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    private static boolean enabled = true;
    private static boolean initAttempted = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean en) {
        enabled = en;
    }

    /**
     * Initializes the bloom PostChain; does nothing if a previous attempt failed.
     */
    public static void initPostChain() {
        // This returns early only when an earlier attempt left no chain; if a chain exists,
        // calling again closes and rebuilds it.
        if (initAttempted && bloomChain == null) return; // Already permanently failed
        // This is set before the render-target check, so a call made while no render target exists
        // still counts as the one attempt and is not retried from the render hook.
        initAttempted = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getMainRenderTarget() == null) return;
        try {
            // An existing chain is closed first so its GPU resources are freed before being
            // replaced.
            cleanup();
            bloomChain = new PostChain(
                    mc.getTextureManager(),
                    mc.getResourceManager(),
                    mc.getMainRenderTarget(),
                    BLOOM_LOCATION);
            // The recorded size lets the render hook spot changes: built at 1920x1080, a switch to
            // 1280x720 triggers exactly one resize.
            lastWidth = mc.getWindow().getWidth();
            lastHeight = mc.getWindow().getHeight();
            bloomChain.resize(lastWidth, lastHeight);
            LOGGER.info("[BloomManager] PostChain initialized successfully ({}x{})", lastWidth, lastHeight);
        } catch (Throwable t) {
            LOGGER.warn("[BloomManager] Could not initialize bloom PostChain (disabling bloom): {}", t.getMessage());
            bloomChain = null;
        }
    }

    /**
     * Cleans up and frees PostChain GPU resources.
     */
    public static void cleanup() {
        if (bloomChain != null) {
            try {
                bloomChain.close();
            } catch (Throwable ignored) {}
            bloomChain = null;
        }
    }

    /**
     * Listens for the AFTER_LEVEL render stage and applies the bloom pass to the main framebuffer.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!enabled) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.getMainRenderTarget() == null) return;

        if (bloomChain == null) {
            // Lazy initialization on the first render
            if (!initAttempted) {
                // The method returns even after a successful build, so the new chain is first
                // applied on the next frame.
                initPostChain();
            }
            return;
        }

        int currentWidth = mc.getWindow().getWidth();
        int currentHeight = mc.getWindow().getHeight();

        if (currentWidth != lastWidth || currentHeight != lastHeight) {
            lastWidth = currentWidth;
            lastHeight = currentHeight;
            try {
                bloomChain.resize(lastWidth, lastHeight);
            } catch (Throwable t) {
                // Freeing the chain here disables bloom for good, because initAttempted is already
                // true.
                cleanup();
                return;
            }
        }

        // Errors in a single frame's pass are swallowed and the chain is kept, so the next frame
        // tries again.
        try {
            // Execute PostChain post-processing pipeline
            bloomChain.process(event.getPartialTick().getGameTimeDeltaPartialTick(true));
        } catch (Throwable ignored) {}
    }
}
