/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.platform.NativeImage (no registry here serves it). */
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

/** An image that keeps its pixels (ABGR ints, as the game's are); PNG and JPEG decode through ImageIO. */
public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB }

    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }

    /**
     * Format and useCalloc are ignored here, with one int per pixel for every image, whereas the
     * game's NativeImage lays out native memory by format, with three bytes a pixel for RGB.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
        if (img == null) throw new IOException("Bad PNG file: unknown image format");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                out.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
            }
        }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** The pixel as ABGR, as the game stores it. */
    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    @Override public void close() { pixels = null; }
}
