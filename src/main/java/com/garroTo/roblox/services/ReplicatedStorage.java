/*
 * Provides a storage container holding a child module named Collector. The module's addItem
 * forwards to the Debris passed in at construction, so items scheduled through it share that
 * Debris' delayed destroy.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;

public class ReplicatedStorage extends Instance {
    public static class CollectorModule extends Instance {
        private final Debris debris;
        public CollectorModule(Debris debris) {
            super("ModuleScript");
            this.name = "Collector";
            this.debris = debris;
        }
        public void addItem(Instance obj, double time) { debris.addItem(obj, time); }
    }

    private final CollectorModule collector;

    public ReplicatedStorage(Debris debris) {
        super("ReplicatedStorage");
        this.collector = new CollectorModule(debris);
        collector.setParent(this);
    }

    public CollectorModule getCollector() { return collector; }
}
