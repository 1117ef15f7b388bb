/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.BufferBuilder (no registry here serves it). */
package com.mojang.blaze3d.vertex;

/** Counts the vertices it is given; nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode) { this.mode = mode; }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** The vertices as a finished mesh; fails when there are none, as the game's does. */
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, vertices);
    }

    public record MeshData(VertexFormat.Mode mode, int vertexCount) {}
}
