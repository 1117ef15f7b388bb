/* Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker (no registry here serves it). */
package net.minecraft.client;

/** Frame timing: one tick per frame, no partial ticks. */
public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0f; }
    public float getGameTimeDeltaTicks() { return 1.0f; }
}
