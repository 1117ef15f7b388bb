/*
 * Keeps a camera and an anchored, collidable terrain Part parented to itself, and answers ray
 * queries against the Parts found under its tree. Both ray methods gather descendant Parts
 * depth-first, skip the terrain and ignored subtrees, and treat each Part as a sphere at its
 * position whose radius is half its size diagonal. The hit is the sphere whose centre projects
 * nearest along the ray, within the ray's length. Only when no Part is hit do they ask a static
 * host raycaster, which every Workspace shares. Tree hits and misses report the Y axis as normal.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.Ray;
import com.garroTo.roblox.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class Workspace extends Instance {
    private Camera currentCamera;
    private final Part terrain;

    // Structured ray-cast result for hit info
    public record RayResult(Part part, Vector3 position, Vector3 normal) {}

    // Optional pluggable raycaster supplied by the host
    @FunctionalInterface
    public interface WorldRaycaster {
        RayResult raycast(Ray ray, Instance ignoreInstance, Part terrain);
    }
    /**
     * Static, so one raycaster serves every Workspace; while it is null the ray methods have no
     * fallback.
     */
    private static WorldRaycaster worldRaycaster;
    public static void setWorldRaycaster(WorldRaycaster raycaster) { worldRaycaster = raycaster; }
    
    public Workspace() {
        super("Workspace");
        this.setName("Workspace");
        this.currentCamera = new Camera();
        this.terrain = new Part("Terrain");
        terrain.setName("Terrain");
        terrain.setAnchored(true);
        terrain.setCanCollide(true);
        terrain.setMaterial("Grass");
        // Parenting makes the terrain a child, so collectParts returns it; that is why both ray
        // loops skip it explicitly.
        terrain.setParent(this);
    }
    
    public Camera getCurrentCamera() {
        return currentCamera;
    }
    
    public void setCurrentCamera(Camera camera) {
        this.currentCamera = camera;
    }
    
    public Part getTerrain() {
        return terrain;
    }
    
    public RayResult findPartOnRay(Ray ray, Instance ignoreDescendantsInstance) {
        if (ray == null) return new RayResult(null, Vector3.ZERO, Vector3.Y_AXIS);
        
        Vector3 origin = ray.getOrigin();
        Vector3 dir = ray.getDirection();
        double maxDist = dir.magnitude();
        // The direction's length is the ray's reach, so a zero-length ray cannot hit anything and
        // misses at its origin.
        if (maxDist <= 0) return new RayResult(null, origin, Vector3.Y_AXIS);
        
        Part hitPart = null;
        // Starts at the ray length, so only centres projecting inside the ray count; it then
        // shrinks to the nearest hit found.
        double closestDist = maxDist;
        // A miss reports the ray's end point.
        Vector3 hitPos = origin.add(dir);
        
        List<Part> allParts = new ArrayList<>();
        collectParts(this, allParts);
        
        for (Part part : allParts) {
            if (part == terrain) continue;
            if (ignoreDescendantsInstance != null && (part == ignoreDescendantsInstance || part.isDescendantOf(ignoreDescendantsInstance))) {
                continue;
            }
            
            Vector3 partPos = part.getPosition();
            Vector3 toPart = partPos.sub(origin);
            // Distance along the ray to the point nearest the part's centre: origin (0,0,0),
            // direction (0,0,10), part at (1,0,4) sized (2,2,2) gives proj 4, distance 1 and
            // radius about 1.73, so it hits at (0,0,4).
            double proj = toPart.dot(dir.unit());
            
            // Parts whose centre is behind or at the origin are dropped; on equal distances the
            // part found first in the walk is kept.
            if (proj > 0 && proj < closestDist) {
                Vector3 closestPtOnRay = origin.add(dir.unit().mul(proj));
                double distToRay = closestPtOnRay.sub(partPos).magnitude();
                double partRadius = part.getSize().magnitude() * 0.5;
                
                if (distToRay <= partRadius) {
                    closestDist = proj;
                    hitPart = part;
                    // The reported position is the ray point nearest the centre, not where the ray
                    // meets the part's surface.
                    hitPos = closestPtOnRay;
                }
            }
        }

        // If we found a Part via our Roblox-object tree, return it directly.
        if (hitPart != null) {
            return new RayResult(hitPart, hitPos, Vector3.Y_AXIS);
        }

        // Fallback: delegate to world raycaster if registered
        if (worldRaycaster != null) {
            try {
                RayResult res = worldRaycaster.raycast(ray, ignoreDescendantsInstance, terrain);
                // A result without a part counts as a miss and falls through to the ray end point.
                if (res != null && res.part() != null) {
                    return res;
                }
            } catch (Throwable t) {
                // Swallow exceptions from host raycaster and fall through
            }
        }

        return new RayResult(null, hitPos, Vector3.Y_AXIS);
    }
    
    /**
     * Same sphere test as findPartOnRay, but any of several subtrees can be ignored; null entries
     * in the list are skipped.
     */
    public RayResult findPartOnRayWithIgnoreList(Ray ray, List<Instance> ignoreList) {
        if (ray == null) return new RayResult(null, Vector3.ZERO, Vector3.Y_AXIS);
        
        Vector3 origin = ray.getOrigin();
        Vector3 dir = ray.getDirection();
        double maxDist = dir.magnitude();
        if (maxDist <= 0) return new RayResult(null, origin, Vector3.Y_AXIS);
        
        Part hitPart = null;
        double closestDist = maxDist;
        Vector3 hitPos = origin.add(dir);
        
        List<Part> allParts = new ArrayList<>();
        collectParts(this, allParts);
        
        for (Part part : allParts) {
            if (part == terrain) continue;

            boolean shouldIgnore = false;
            if (ignoreList != null) {
                for (Instance ign : ignoreList) {
                    if (ign == null) continue;
                    if (part == ign || part.isDescendantOf(ign)) { shouldIgnore = true; break; }
                }
            }
            if (shouldIgnore) continue;
            
            Vector3 partPos = part.getPosition();
            Vector3 toPart = partPos.sub(origin);
            double proj = toPart.dot(dir.unit());
            
            if (proj > 0 && proj < closestDist) {
                Vector3 closestPtOnRay = origin.add(dir.unit().mul(proj));
                double distToRay = closestPtOnRay.sub(partPos).magnitude();
                double partRadius = part.getSize().magnitude() * 0.5;
                if (distToRay <= partRadius) {
                    closestDist = proj;
                    hitPart = part;
                    hitPos = closestPtOnRay;
                }
            }
        }

        if (hitPart != null) {
            return new RayResult(hitPart, hitPos, Vector3.Y_AXIS);
        }

        // Fallback: delegate to world raycaster using the first ignore instance if available
        if (worldRaycaster != null) {
            try {
                // The host raycaster takes one ignore instance, so only the list's first entry is
                // passed to it.
                Instance firstIgnore = (ignoreList != null && !ignoreList.isEmpty()) ? ignoreList.get(0) : null;
                RayResult res = worldRaycaster.raycast(ray, firstIgnore, terrain);
                if (res != null && res.part() != null) {
                    return res;
                }
            } catch (Throwable t) {
                // ignore and fall through
            }
        }

        return new RayResult(null, hitPos, Vector3.Y_AXIS);
    }
    
    /**
     * Appends to the caller's list without clearing it, and the terrain is included.
     */
    public void collectParts(java.util.List<Part> out) {
        collectParts(this, out);
    }
    
    /**
     * Preorder walk that also descends into children that are not Parts.
     */
    private void collectParts(Instance parent, java.util.List<Part> out) {
        if (parent == null) return;
        for (Instance child : parent.getChildren()) {
            if (child instanceof Part p) out.add(p);
            collectParts(child, out);
        }
    }
}
