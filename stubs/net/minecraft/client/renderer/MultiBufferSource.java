/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource (no registry here serves it). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** One vertex buffer per render type, dropped at endBatch; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private final java.util.Map<RenderType, BufferBuilder> buffers = new java.util.HashMap<>();

        @Override public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new BufferBuilder(t.mode())); }
        public void endBatch(RenderType type) { buffers.remove(type); }
        public void endBatch() { buffers.clear(); }
    }
}
