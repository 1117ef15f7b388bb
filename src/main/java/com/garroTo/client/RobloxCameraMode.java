/*
 * Holds client-wide camera state in static fields: whether the mode is enabled, whether
 * right-click is held, shift lock, and the shift-lock shoulder side. It decides from these whether
 * the mouse cursor should be grabbed. The cursor is always grabbed when the mode is off or the
 * view is first person. Otherwise it stays grabbed only while shift lock, the right-click flag or
 * a live right-button press asks for it. Any open screen, such as chat or an inventory, leaves the
 * cursor alone.
 */
package com.garroTo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class RobloxCameraMode {

    // ── Enums ──────────────────────────────────────────────────────────
    public enum ShiftLockSide {
        RIGHT(1.0), LEFT(-1.0);

        public final double multiplier;
        ShiftLockSide(double multiplier) { this.multiplier = multiplier; }
    }

    // ── State ──────────────────────────────────────────────────────────
    private static boolean enabled = true;
    private static boolean rightClickHeld = false;
    private static boolean shiftLock = false;
    private static ShiftLockSide shiftLockSide = ShiftLockSide.RIGHT;

    // ── Getters / Setters ──────────────────────────────────────────────

    public static boolean isEnabled() {
        return enabled;
    }

    public static ShiftLockSide getShiftLockSide() {
        return shiftLockSide;
    }

    public static void setShiftLockSide(ShiftLockSide side) {
        // Null falls back to RIGHT, so the side is never null.
        shiftLockSide = side != null ? side : ShiftLockSide.RIGHT;
    }

    public static void toggleShiftLockSide() {
        // Flips between the two sides and shows the new side name on the action bar, since
        // displayClientMessage with true writes to the overlay rather than chat.
        shiftLockSide = (shiftLockSide == ShiftLockSide.RIGHT) ? ShiftLockSide.LEFT : ShiftLockSide.RIGHT;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("§e[Shift Lock] §fShoulder: §a" +
                    shiftLockSide.name()), true);
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        Minecraft mc = Minecraft.getInstance();
        // Needs no player, unlike updateCursorState. Its release test checks only the right-click
        // flag and shift lock, not the live right-button state.
        if (mc != null && mc.mouseHandler != null && mc.screen == null) {
            if (!enabled || mc.options.getCameraType().isFirstPerson()) {
                if (!mc.mouseHandler.isMouseGrabbed()) {
                    mc.mouseHandler.grabMouse();
                }
            } else {
                if (mc.mouseHandler.isMouseGrabbed() && !rightClickHeld && !shiftLock) {
                    mc.mouseHandler.releaseMouse();
                }
            }
        }
    }

    public static boolean isRightClickHeld() {
        return rightClickHeld;
    }

    public static void setRightClickHeld(boolean held) {
        rightClickHeld = held;
    }

    public static boolean isShiftLock() {
        return shiftLock;
    }

    public static void setShiftLock(boolean value) {
        shiftLock = value;
    }

    /**
     * Flips shift lock, reports it on the action bar, and then re-applies the cursor rule at once
     * so the cursor grabs or releases without waiting for another update.
     */
    public static void toggleShiftLock() {
        shiftLock = !shiftLock;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                Component.literal("§e[Shift Lock] " + (shiftLock ? "§aEnabled" : "§cDisabled")),
                true
            );
        }

        updateCursorState(mc);
    }

    // ── Cursor State Control ───────────────────────────────────────────

    public static void updateCursorState(Minecraft mc) {
        // Returns early before a player exists, so calls during loading or on the title screen
        // change nothing.
        if (mc == null || mc.mouseHandler == null || mc.player == null) return;

        // Respect other GUI screens (chat, inventory, etc.)
        if (mc.screen != null) return;

        if (!enabled || mc.options.getCameraType().isFirstPerson()) {
            // Not active, or in vanilla first-person → always capture cursor for vanilla look
            if (!mc.mouseHandler.isMouseGrabbed()) {
                mc.mouseHandler.grabMouse();
            }
        } else {
            // Active in Roblox mode:
            // Keep cursor captured ONLY if shift lock is active OR right click is held.
            // Otherwise release it.
            boolean shouldCapture = shiftLock || rightClickHeld || mc.mouseHandler.isRightPressed();
            if (shouldCapture) {
                if (!mc.mouseHandler.isMouseGrabbed()) {
                    mc.mouseHandler.grabMouse();
                }
            } else {
                if (mc.mouseHandler.isMouseGrabbed()) {
                    mc.mouseHandler.releaseMouse();
                }
            }
        }
    }
}
