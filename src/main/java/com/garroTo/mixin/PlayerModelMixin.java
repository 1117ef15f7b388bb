package com.garroTo.mixin;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.replication.FDReplicationManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * PlayerModelMixin overrides Minecraft's standard player model (PlayerModel) rotations.
 */
@Mixin(PlayerModel.class)
public class PlayerModelMixin<T extends LivingEntity> {

    /**
     * Runs at RETURN so vanilla setupAnim has already posed the parts, and everything below
     * overrides that pose.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void sb$applyR6JointAnimations(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        // Entities that are not players keep the vanilla pose and visibility untouched.
        if (!(entity instanceof Player player)) {
            return;
        }

        // The cast goes through Object because the mixin class is not statically a PlayerModel.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;

        // 1. Look up the rig by UUID, then by player name among remote states, then the local rig
        R6Rig rig = RigSyncManager.getRig(player.getUUID());
        // Names are compared ignoring case, and the first remote state that matches wins.
        if (rig == null) {
            for (FDReplicationManager.RemotePlayerVisualState rs : FDReplicationManager.getAllRemoteStates()) {
                if (rs.playerName != null && rs.playerName.equalsIgnoreCase(player.getGameProfile().getName())) {
                    rig = rs.rig;
                    break;
                }
            }
        }
        // The local rig is used only client-side, and only when this player matches the local
        // player by UUID or by name.
        if (rig == null && player.level().isClientSide()
                && Minecraft.getInstance().player != null
                && (player.getUUID().equals(Minecraft.getInstance().player.getUUID())
                    || player.getGameProfile().getName().equalsIgnoreCase(
                        Minecraft.getInstance().player.getGameProfile().getName()))) {
            rig = RigSyncManager.getLocalRig();
        }

        // Visibility flags persist on the model parts between calls. Parts hidden by step 4 for a
        // rigged player would otherwise stay hidden for a player with no rig, so they are set as
        // the player's skin layers and spectator mode show them.
        if (rig == null) {
            boolean shown = !player.isSpectator();
            model.head.visible = true;
            model.hat.visible = !shown || player.isModelPartShown(PlayerModelPart.HAT);
            model.body.visible = shown;
            model.jacket.visible = shown && player.isModelPartShown(PlayerModelPart.JACKET);
            model.rightArm.visible = shown;
            model.rightSleeve.visible = shown && player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
            model.leftArm.visible = shown;
            model.leftSleeve.visible = shown && player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            model.rightLeg.visible = shown;
            model.rightPants.visible = shown && player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
            model.leftLeg.visible = shown;
            model.leftPants.visible = shown && player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
            return;
        }

        // 2. Reset the vanilla poses
        model.rightArm.resetPose();
        model.leftArm.resetPose();
        model.rightLeg.resetPose();
        model.leftLeg.resetPose();
        model.head.resetPose();
        model.body.resetPose();

        // 3. Apply the joint angles computed by RigSyncManager.computeLimbAngles,
        // with per-limb sign and axis mapping to the Minecraft model.

        // Torso (RootJoint)
        var rootJoint = rig.getActiveRootJoint();
        var rootAngles = RigSyncManager.computeLimbAngles(rootJoint);
        model.body.xRot = rootAngles.rx();
        // The sign and axis mapping differs per joint. Left limbs negate zRot where right limbs
        // keep it, which mirrors them.
        model.body.yRot = -rootAngles.ry();
        // Torso roll is forced to zero whatever the rig's rz is.
        model.body.zRot = 0.0f; // Keep torso pristine on Z axis
        // Each overlay layer copies its limb only after all three rotations are set, so it matches
        // the final pose.
        model.jacket.copyFrom(model.body);

        // Right Arm (Right Shoulder)
        var rightArmJoint = rig.getActiveRightShoulder();
        var rAngles = RigSyncManager.computeLimbAngles(rightArmJoint);
        model.rightArm.xRot = -rAngles.rx();
        model.rightArm.yRot = rAngles.ry();
        model.rightArm.zRot = rAngles.rz();
        model.rightSleeve.copyFrom(model.rightArm);

        // Left Arm (Left Shoulder)
        var leftArmJoint = rig.getActiveLeftShoulder();
        var lAngles = RigSyncManager.computeLimbAngles(leftArmJoint);
        model.leftArm.xRot = -lAngles.rx();
        model.leftArm.yRot = lAngles.ry();
        model.leftArm.zRot = -lAngles.rz();
        model.leftSleeve.copyFrom(model.leftArm);

        // Head (Neck)
        var neckJoint = rig.getActiveNeck();
        var hAngles = RigSyncManager.computeLimbAngles(neckJoint);
        model.head.xRot = hAngles.rx();
        // Only the neck swaps axes: rig rz drives head yaw and rig ry drives head roll.
        model.head.yRot = -hAngles.rz();
        model.head.zRot = hAngles.ry();
        model.hat.copyFrom(model.head);

        // Right Leg (Right Hip)
        var rightHipJoint = rig.getActiveRightHip();
        var rlAngles = RigSyncManager.computeLimbAngles(rightHipJoint);
        model.rightLeg.xRot = rlAngles.rx();
        model.rightLeg.yRot = -rlAngles.ry();
        model.rightLeg.zRot = rlAngles.rz();
        model.rightPants.copyFrom(model.rightLeg);

        // Left Leg (Left Hip)
        var leftHipJoint = rig.getActiveLeftHip();
        var llAngles = RigSyncManager.computeLimbAngles(leftHipJoint);
        model.leftLeg.xRot = llAngles.rx();
        model.leftLeg.yRot = -llAngles.ry();
        model.leftLeg.zRot = -llAngles.rz();
        model.leftPants.copyFrom(model.leftLeg);

        // 4. Hide the vanilla model parts when rendering pure R6
        if (RigSyncManager.isRenderPureR6()) {
            // Hidden parts still carry the rig pose set above. Only the rig == null branch makes
            // them visible again.
            model.head.visible = false;
            model.hat.visible = false;
            model.body.visible = false;
            model.jacket.visible = false;
            model.rightArm.visible = false;
            model.rightSleeve.visible = false;
            model.leftArm.visible = false;
            model.leftSleeve.visible = false;
            model.rightLeg.visible = false;
            model.rightPants.visible = false;
            model.leftLeg.visible = false;
            model.leftPants.visible = false;
        }
    }
}
