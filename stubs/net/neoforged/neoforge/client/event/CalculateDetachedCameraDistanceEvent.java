/* Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent (no registry here serves it). */
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent extends net.neoforged.bus.api.Event {
    private float distance;

    public CalculateDetachedCameraDistanceEvent(float distance) { this.distance = distance; }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
}
