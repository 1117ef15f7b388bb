/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (no registry here serves it). */
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
    public OptionInstance<Integer> fov() { return fov; }
    /** Every category at full volume. */
    public float getSoundSourceVolume(SoundSource source) { return 1.0f; }
}
