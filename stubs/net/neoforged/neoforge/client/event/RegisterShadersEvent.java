/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;

public class RegisterShadersEvent extends net.neoforged.bus.api.Event {
    private final Object resourceProvider;

    public RegisterShadersEvent(Object resourceProvider) { this.resourceProvider = resourceProvider; }

    public Object getResourceProvider() { return resourceProvider; }

    /** Hands the shader to onLoaded, as the game does once it is compiled. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
