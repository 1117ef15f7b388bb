/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (no registry here serves it). */
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final java.util.Map<SoundSource, Float> volumes = new java.util.EnumMap<>(SoundSource.class);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
    public OptionInstance<Integer> fov() { return fov; }
    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0f); }
    public void setSoundCategoryVolume(SoundSource source, float volume) { volumes.put(source, volume); }
}
