/*
 * Emits one particle, steps ParticleSystemManager.updateAndRender by 0.1 s, and captures the four
 * billboard corners it writes; their average gives the particle's centre. The first case locks the
 * particle to an attachment on a turned part and checks it starts there and moves along the
 * attachment's front. The second checks that a spread about Y tilts an upward spray off the
 * vertical. The same capturing source serves both cases, cleared between them.
 */
package com.garroTo.client.renderer;

import com.garroTo.roblox.instance.Attachment;
import com.garroTo.roblox.instance.Effects;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.NumberRange;
import com.garroTo.roblox.math.Vector3;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Particles simulated and drawn as billboards, through ParticleSystemManager. */
class ParticleSystemManagerTest {
    @Test
    void lockedParticleStartsAtItsAttachmentAndSpreadLeavesTheAxis() {
        List<float[]> corners = new ArrayList<>();
        MultiBufferSource.BufferSource capturing = new MultiBufferSource.BufferSource() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                return new BufferBuilder(type.mode()) {
                    @Override
                    public VertexConsumer addVertex(float x, float y, float z) {
                        corners.add(new float[] {x, y, z});
                        return this;
                    }
                };
            }
        };
        // A part turned a quarter about Y: the attachment's local +X is world -Z, local front (-Z) is world -X.
        Part part = new Part();
        part.setCFrame(new CFrame(0, 10, 0).mul(CFrame.angles(0, Math.PI / 2, 0)));
        Attachment attachment = new Attachment();
        attachment.setPosition(new Vector3(5, 0, 0));
        attachment.setParent(part);
        Effects.ParticleEmitter emitter = new Effects.ParticleEmitter();
        emitter.lockedToPart = true;
        // With rate 0 nothing is emitted over time, so emit(1) makes exactly one particle and one
        // quad.
        emitter.rate = 0;
        emitter.speed = new NumberRange(10, 10);
        emitter.emissionDirection = "Front";
        emitter.emit(1);
        emitter.setParent(attachment);
        ParticleSystemManager.getInstance().updateAndRender(List.of(emitter), 0.1f, Vec3.ZERO, new PoseStack(), capturing, Minecraft.getInstance().gameRenderer.getMainCamera());
        // One particle gives one quad of four corners.
        assertEquals(4, corners.size());
        double[] centre = new double[3];
        for (float[] corner : corners) for (int i = 0; i < 3; i++) centre[i] += corner[i] / 4 / 0.36;
        // Local (5,0,0) on the turned part is world (0,10,-5). At speed 10 along the front, world
        // -X, 0.1 s moves it 1 unit, to (-1,10,-5).
        assertArrayEquals(new double[] {-1, 10, -5}, centre, 1e-3);

        // An upward spray with a Y spread leaves the vertical.
        corners.clear();
        Effects.ParticleEmitter spray = new Effects.ParticleEmitter();
        spray.rate = 0;
        spray.speed = new NumberRange(10, 10);
        spray.spreadAngle = new com.garroTo.roblox.math.Vector2(0, 90);
        spray.emit(1);
        spray.setParent(new Part());
        // This emitter isn't locked and hangs from an unturned part at the origin.
        ParticleSystemManager.getInstance().updateAndRender(List.of(spray), 0.1f, Vec3.ZERO, new PoseStack(), capturing, Minecraft.getInstance().gameRenderer.getMainCamera());
        // The corners' mean x and z give the centre's horizontal offset; its distance from the Y
        // axis must exceed 1e-7.
        double x = 0, z = 0;
        for (float[] corner : corners) {
            x += corner[0] / 4;
            z += corner[2] / 4;
        }
        assertTrue(Math.hypot(x, z) > 1e-7, "the spray stays vertical");
    }
}
