/*
 * Holds a ray as an origin and a direction; null arguments become Vector3.ZERO, so neither field
 * is ever null.
 */
package com.garroTo.roblox.math;

public final class Ray {
    public final Vector3 origin;
    public final Vector3 direction;
    public Ray(Vector3 origin, Vector3 direction) { this.origin = origin != null ? origin : Vector3.ZERO; this.direction = direction != null ? direction : Vector3.ZERO; }
    public Vector3 getOrigin() { return origin; }
    public Vector3 getDirection() { return direction; }
}
