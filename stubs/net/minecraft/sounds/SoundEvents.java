/* Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents (no registry here serves it). */
package net.minecraft.sounds;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace("ui.button.click"));
}
