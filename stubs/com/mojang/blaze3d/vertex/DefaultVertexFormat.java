/* Stand-in for Mojang's blaze3d com.mojang.blaze3d.vertex.DefaultVertexFormat (no registry here serves it). */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /**
     * Named only; the game's formats list vertex elements.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
