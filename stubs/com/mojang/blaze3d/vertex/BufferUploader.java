/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.BufferUploader (no registry here serves it). */
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(BufferBuilder.MeshData mesh) {}
}
