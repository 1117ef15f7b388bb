/* Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker (no registry here serves it). */
package net.minecraft.client;

/** Frame timing as the game keeps it: game time since the last frame in ticks of 50 ms, and the partial tick. */
public class DeltaTracker {
    private long lastMillis = System.currentTimeMillis();
    private float deltaTicks;
    private float partialTick;

    /** Called once a frame with the clock; answers how many whole ticks passed. */
    public int advanceTime(long timeMillis) {
        deltaTicks = (timeMillis - lastMillis) / 50.0f;
        lastMillis = timeMillis;
        partialTick += deltaTicks;
        int ticks = (int) partialTick;
        partialTick -= ticks;
        return ticks;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    public float getGameTimeDeltaTicks() { return deltaTicks; }
}
