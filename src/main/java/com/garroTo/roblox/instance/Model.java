/*
 * Groups instances under an optional primary part. Breaking joints sets any Humanoid child's
 * health to zero, kills a wrapped mob, and destroys each Weld or Motor6D in the whole tree that
 * lies inside the model or links a part inside it.
 */
package com.garroTo.roblox.instance;

import java.util.HashSet;
import java.util.Set;

public class Model extends Instance {
    private Instance primaryPart;

    public Model() {
        super("Model");
    }

    public Instance getPrimaryPart() {
        return primaryPart;
    }

    public void setPrimaryPart(Instance part) {
        this.primaryPart = part;
    }

    public void breakJoints() {
        // Only direct children are checked, and the class name is matched case-insensitively.
        Humanoid hum = findFirstChildOfClass("Humanoid") instanceof Humanoid h ? h : null;
        if (hum != null) hum.setHealth(0);

        if (this instanceof MinecraftMobModel mob) {
            mob.killEntity();
        }

        // The model itself is included, so a joint attached to the model counts too.
        Set<Instance> descendants = new HashSet<>(getDescendants());
        descendants.add(this);

        // Climbing to the topmost ancestor lets joints outside the model that reference its parts
        // be found.
        Instance root = this;
        while (root.getParent() != null) root = root.getParent();
        
        // getDescendants returns a new list, so destroying joints does not disturb this loop.
        for (Instance inst : root.getDescendants()) {
            if (inst instanceof Weld w) {
                if (descendants.contains(w) || descendants.contains(w.getPart0()) || descendants.contains(w.getPart1())) {
                    w.destroy();
                }
            } else if (inst instanceof Motor6D m) {
                if (descendants.contains(m) || descendants.contains(m.getPart0()) || descendants.contains(m.getPart1())) {
                    m.destroy();
                }
            }
        }
    }
}
