/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType (no registry here serves it). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

/** A named way of drawing; nothing is drawn here. */
public class RenderType extends RenderStateShard {
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat.Mode mode) {
        super(name);
        this.mode = mode;
    }

    public VertexFormat.Mode mode() { return mode; }

    /**
     * Only name and mode are kept here, while the game's render type also keeps the vertex format,
     * buffer size, sorting and composite state it is given, and draws with them.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, mode);
    }

    public static RenderType entityCutoutNoCull(net.minecraft.resources.ResourceLocation texture) { return new RenderType("entity_cutout_no_cull " + texture, VertexFormat.Mode.QUADS); }
    public static RenderType entityTranslucent(net.minecraft.resources.ResourceLocation texture) { return new RenderType("entity_translucent " + texture, VertexFormat.Mode.QUADS); }
    public static RenderType entityTranslucentCull(net.minecraft.resources.ResourceLocation texture) { return new RenderType("entity_translucent_cull " + texture, VertexFormat.Mode.QUADS); }

    @Override public boolean equals(Object o) { return o instanceof RenderType r && r.name.equals(name); }
    @Override public int hashCode() { return name.hashCode(); }

    public static final class CompositeState {
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            /**
             * Each setter ignores its shard here, so every built state is the same, while the
             * game's builder records each one.
             */
            public Builder setShaderState(RenderStateShard s) { return this; }
            public Builder setTransparencyState(RenderStateShard s) { return this; }
            public Builder setDepthTestState(RenderStateShard s) { return this; }
            public Builder setCullState(RenderStateShard s) { return this; }
            public Builder setWriteMaskState(RenderStateShard s) { return this; }
            public Builder setTextureState(RenderStateShard s) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
