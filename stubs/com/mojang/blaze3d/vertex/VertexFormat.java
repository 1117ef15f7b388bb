/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.VertexFormat (no registry here serves it). */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }

    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
