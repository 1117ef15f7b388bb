/*
 * Renders a plain block and a ball through PartWorldRenderer's level-stage handler. By reflection,
 * the game's buffer source is swapped for one that counts the vertices each render type receives.
 * While the parts are plastic, neither neon glow type nor the glow sprite type may get any. Once
 * both parts are Neon, the box glow type gets 24 vertices, the mesh glow type some, and the sprite
 * type 12. The finally block restores the original source and clears the active DataModel, so
 * later tests see neither change.
 */
package com.garroTo.client.renderer;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.runtime.LuaVM;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Parts drawn in the world, through PartWorldRenderer's level-stage handler. */
class PartWorldRendererTest {
    @Test
    void neonPartsFeedTheGlowTypesAndASpriteAndPlasticPartsDoNot() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Counts the vertices each render type is given, in place of the game's buffers.
        Map<RenderType, Integer> vertices = new ConcurrentHashMap<>();
        MultiBufferSource.BufferSource counting = new MultiBufferSource.BufferSource() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                // Only addVertex is overridden, so each vertex is counted once under the type that
                // asked for the buffer, whatever attributes follow.
                return new BufferBuilder(type.mode()) {
                    @Override
                    public VertexConsumer addVertex(float x, float y, float z) {
                        vertices.merge(type, 1, Integer::sum);
                        return this;
                    }
                };
            }
        };
        // RenderBuffers keeps its source in the private field bufferSource, so the counting source
        // can only be put there by reflection.
        Field field = RenderBuffers.class.getDeclaredField("bufferSource");
        field.setAccessible(true);
        // The original is kept so finally can put it back even if an assertion fails.
        Object original = field.get(mc.renderBuffers());
        field.set(mc.renderBuffers(), counting);
        DataModel dm = new DataModel(true);
        LuaVM vm = new LuaVM(dm, new Instance("LocalScript"));
        // The renderer is given this DataModel, so the parts the script creates are the ones it
        // draws.
        PartWorldRenderer.setActiveDataModel(dm);
        try {
            vm.executeScript("""
                    block = Instance.new('Part', workspace)
                    ball = Instance.new('Part', workspace)
                    ball.Shape = Enum.PartType.Ball
                    """, "Test");
            // One AFTER_ENTITIES event built from the main camera and timer is reused for both
            // passes; only the parts' materials change between them.
            RenderLevelStageEvent stage = new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), mc.getTimer(), mc.gameRenderer.getMainCamera());
            PartWorldRenderer.onRenderLevelStage(stage);
            // The sprite key is built from the same glow texture and flag, so it equals the type
            // the renderer asks for.
            RenderType sprite = PartWorldRenderer.getTexturedMeshRenderType(NeonGlowTexture.getTexture(), true);
            assertFalse(vertices.containsKey(PartWorldRenderer.ROBLOX_NEON_GLOW) || vertices.containsKey(PartWorldRenderer.ROBLOX_MESH_NEON_GLOW) || vertices.containsKey(sprite), vertices.toString());
            vm.executeScript("block.Material = Enum.Material.Neon ball.Material = Enum.Material.Neon", "Test");
            PartWorldRenderer.onRenderLevelStage(stage);
            // The block's six faces at four vertices each give 24.
            assertEquals(24, vertices.get(PartWorldRenderer.ROBLOX_NEON_GLOW));
            // The ball goes to the mesh glow type instead of the box one; only a nonzero count is
            // checked.
            assertTrue(vertices.get(PartWorldRenderer.ROBLOX_MESH_NEON_GLOW) > 0);
            // Each part's sprite quad goes to the triangle-mode type as two triangles.
            assertEquals(12, vertices.get(sprite));
        } finally {
            PartWorldRenderer.setActiveDataModel(null);
            field.set(mc.renderBuffers(), original);
        }
    }
}
