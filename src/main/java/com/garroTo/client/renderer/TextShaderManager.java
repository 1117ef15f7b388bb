package com.garroTo.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Registers and manages the custom text_stroke shader.
 */
@EventBusSubscriber(modid = com.garroTo.ScriptBuilderMod.MODID, value = Dist.CLIENT)
public class TextShaderManager {

    /**
     * Set by the registration callback. It stays null if the shader never registered or its
     * construction threw.
     */
    private static ShaderInstance textStrokeShader;

    /** Get the loaded text stroke shader, or null if loading failed. */
    public static ShaderInstance getTextStrokeShader() {
        return textStrokeShader;
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Any Throwable is swallowed so a missing or broken shader file cannot abort shader
        // loading; callers must handle a null shader.
        try {
            // POSITION_TEX_COLOR must match the vertex inputs the text_stroke shader declares.
            event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "text_stroke"),
                DefaultVertexFormat.POSITION_TEX_COLOR
            ), shader -> textStrokeShader = shader);
        } catch (Throwable e) {
            // Shader stays null when loading fails
        }
    }
}
