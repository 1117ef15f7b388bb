/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;

public class RegisterShadersEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.server.packs.resources.ResourceManager resourceProvider;

    public RegisterShadersEvent(net.minecraft.server.packs.resources.ResourceManager resourceProvider) { this.resourceProvider = resourceProvider; }

    public net.minecraft.server.packs.resources.ResourceManager getResourceProvider() { return resourceProvider; }

    /** Hands the shader to onLoaded, as the game does once it is compiled. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
