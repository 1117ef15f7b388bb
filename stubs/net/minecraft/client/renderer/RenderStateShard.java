/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderStateShard (no registry here serves it). */
package net.minecraft.client.renderer;

/** A named piece of GL state; nothing is set here. */
public class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) { this.name = name; }

    public static final RenderStateShard POSITION_COLOR_SHADER = new RenderStateShard("position_color_shader");
    public static final RenderStateShard POSITION_COLOR_TEX_LIGHTMAP_SHADER = new RenderStateShard("position_color_tex_lightmap_shader");
    public static final RenderStateShard NO_TRANSPARENCY = new RenderStateShard("no_transparency");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
    public static final RenderStateShard ADDITIVE_TRANSPARENCY = new RenderStateShard("additive_transparency");
    public static final RenderStateShard LEQUAL_DEPTH_TEST = new RenderStateShard("lequal_depth_test");
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write");
    public static final RenderStateShard COLOR_DEPTH_WRITE = new RenderStateShard("color_depth_write");

    public static class TextureStateShard extends RenderStateShard {
        /**
         * The blur and mipmap flags are ignored here, while the game's texture shard uses them to
         * choose the texture's filtering when it binds it.
         */
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) { super("texture " + texture); }
    }

    @Override public String toString() { return name; }
}
