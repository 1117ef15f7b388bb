package com.garroTo.client.camera;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = com.garroTo.ScriptBuilderMod.MODID, value = Dist.CLIENT)
public class RobloxCameraController {

    private static boolean enabled = true;
    private static float zoomDistance = 6.0f;

    public static final KeyMapping KEY_SHIFTLOCK = new KeyMapping(
            "key.scriptbuilder.shiftlock",
            GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.scriptbuilder"
    );

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean val) {
        enabled = val;
    }

    public static float getZoomDistance() {
        return zoomDistance;
    }

    public static void setZoomDistance(float val) {
        // Both scroll-handler limits match this range, so a zoom set here and a zoom reached by
        // scrolling share the same 1 to 64 bounds.
        zoomDistance = Math.clamp(val, 1.0f, 64.0f);
    }

    @SubscribeEvent
    public static void onCalculateCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        // While disabled, the distance from the game's own camera logic is left as is.
        if (enabled) {
            // Use the scroll-controlled zoom distance
            event.setDistance(zoomDistance);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!enabled) return;
        
        Minecraft mc = Minecraft.getInstance();
        // IGNORE scroll when a menu is open to prevent zooming camera in background
        if (mc.screen != null) {
            return;
        }
        // Do not zoom if not in game
        if (mc.player == null) {
            return;
        }
        
        // Replace the front-facing third-person view with the back view
        if (mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        
        double scroll = event.getScrollDeltaY();
        if (scroll != 0) {
            // Check current camera type
            if (!mc.options.getCameraType().isFirstPerson()) {
                // Zoom in 3rd person
                zoomDistance -= (float)(scroll * 1.5);
                // Passing the inner limit clamps to 1.0 and drops into first person, which the
                // else-branch below reverses.
                if (zoomDistance < 1.0f) {
                    zoomDistance = 1.0f;
                    // Transition to 1st person
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                } else if (zoomDistance > 64.0f) {
                    zoomDistance = 64.0f;
                }
                // Consume event so we don't change inventory hotbar index!
                event.setCanceled(true);
            } else {
                // In 1st person, scrolling out brings back to 3rd person
                if (scroll < 0) {
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    // Coming back out of first person starts at 2.5 rather than the 1.0 left by
                    // the clamp.
                    zoomDistance = 2.5f;
                    event.setCanceled(true); // Consume scroll out
                }
            }
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Toggle the Roblox camera on key press
        if (event.getKey() == GLFW.GLFW_KEY_F7 && event.getAction() == GLFW.GLFW_PRESS) {
            enabled = !enabled;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                // Passing true shows the message in the action bar instead of chat; the
                // section-sign codes set its colours.
                mc.player.displayClientMessage(Component.literal("§e[Roblox Camera] " + (enabled ? "§aEnabled (Scroll to Zoom)" : "§cDisabled")), true);
            }
        }
    }
}
