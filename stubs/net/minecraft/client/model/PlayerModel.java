/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.PlayerModel (no registry here serves it). */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The vanilla player model's parts and their pose; setupAnim poses them as the game's walk does. */
public class PlayerModel<T extends LivingEntity> {
    public final ModelPart head = part(0, 0, 0), hat = part(0, 0, 0), body = part(0, 0, 0), jacket = part(0, 0, 0);
    public final ModelPart rightArm = part(-5, 2, 0), leftArm = part(5, 2, 0), rightSleeve = part(-5, 2, 0), leftSleeve = part(5, 2, 0);
    public final ModelPart rightLeg = part(-1.9f, 12, 0), leftLeg = part(1.9f, 12, 0), rightPants = part(-1.9f, 12, 0), leftPants = part(1.9f, 12, 0);

    private static ModelPart part(float x, float y, float z) {
        ModelPart p = new ModelPart();
        p.setInitialPose(x, y, z);
        return p;
    }

    /**
     * The entity and ageInTicks are ignored here, while the game's humanoid model also uses them
     * for idle arm sway, crouching, riding and attack swings.
     */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180f);
        head.xRot = headPitch * ((float) Math.PI / 180f);
        rightArm.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 2f * limbSwingAmount * 0.5f;
        leftArm.xRot = (float) Math.cos(limbSwing * 0.6662f) * 2f * limbSwingAmount * 0.5f;
        rightLeg.xRot = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 1.4f * limbSwingAmount;
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
    }
}
