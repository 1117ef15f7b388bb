/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.pipeline.RenderTarget (no registry here serves it). */
package com.mojang.blaze3d.pipeline;

/** A frame buffer's size only; nothing is drawn. */
public class RenderTarget {
    public int width, height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
