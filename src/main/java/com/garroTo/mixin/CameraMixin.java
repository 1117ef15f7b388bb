package com.garroTo.mixin;

import com.garroTo.client.RobloxCameraMode;
import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.renderer.PartWorldRenderer;
import com.garroTo.roblox.math.Vector3;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CameraMixin shifts the local player's camera by the shift-lock shoulder offset
 * and the Humanoid's CameraOffset.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * Shadows Camera's own position accessors so the injected code can read and move the camera it
     * has just placed.
     */
    @Shadow protected abstract void setPosition(double x, double y, double z);
    @Shadow public abstract Vec3 getPosition();

    /**
     * Runs after Camera.setup and moves the camera by the combined offset, rotated by the entity's yaw.
     */
    @Inject(method = "setup", at = @At("RETURN"))
    private void sb$applyCameraOffset(
            BlockGetter level,
            Entity entity,
            boolean detached,
            boolean thirdPersonReverse,
            float partialTick,
            CallbackInfo ci
    ) {
        // Only the camera following the local player is moved. Any other camera entity keeps the
        // vanilla placement.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || entity != mc.player) {
            return;
        }

        double offsetX = 0.0;
        double offsetY = 0.0;
        double offsetZ = 0.0;

        // 1. Shift-lock view shoulder offset
        if (RobloxCameraMode.isShiftLock() && !mc.options.getCameraType().isFirstPerson()) {
            // The shoulder offset is skipped in first person. With a multiplier of 1, offsetX
            // becomes -1.75 * 0.36 = -0.63 before rotation.
            double sideMult = RobloxCameraMode.getShiftLockSide().multiplier;
            offsetX -= 1.75 * sideMult * PartWorldRenderer.ROBLOX_STUD_TO_MC;
        }

        // 2. Humanoid CameraOffset from the local rig
        R6Rig rig = RigSyncManager.getLocalRig();
        if (rig != null && rig.humanoid != null) {
            Vector3 hOffset = rig.humanoid.getCameraOffset();
            // A null offset or one with magnitude of 0.001 or less adds nothing. Each axis is
            // scaled by 0.36, like the shoulder offset.
            if (hOffset != null && hOffset.magnitude() > 0.001) {
                offsetX += hOffset.x * PartWorldRenderer.ROBLOX_STUD_TO_MC;
                offsetY += hOffset.y * PartWorldRenderer.ROBLOX_STUD_TO_MC;
                offsetZ += hOffset.z * PartWorldRenderer.ROBLOX_STUD_TO_MC;
            }
        }

        // Negligible totals leave the camera where setup put it, which skips the trig and the
        // extra setPosition.
        if (Math.abs(offsetX) > 0.001 || Math.abs(offsetY) > 0.001 || Math.abs(offsetZ) > 0.001) {
            // Rotate the offset vector by the entity's yaw to ensure the camera
            // shifts relative to the player's front/back/left/right.
            float yawRad = (float) Math.toRadians(entity.getViewYRot(partialTick));
            double cos = Math.cos(yawRad);
            double sin = Math.sin(yawRad);

            // This rotates the offset about the vertical axis only, so pitch never tilts it. At
            // yaw 0 it passes unchanged; at yaw 90 worldX = -offsetZ and worldZ = offsetX.
            double worldX = offsetX * cos - offsetZ * sin;
            double worldY = offsetY;
            double worldZ = offsetX * sin + offsetZ * cos;

            // This runs at RETURN, so the offset lands on top of the final vanilla placement,
            // including third-person distance.
            Vec3 pos = getPosition();
            this.setPosition(pos.x + worldX, pos.y + worldY, pos.z + worldZ);
        }
    }
}
