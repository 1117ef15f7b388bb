/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.Tesselator (no registry here serves it). */
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(mode); }
}
