/*
 * Destroys instances after a delay on one daemon scheduler thread shared by every Debris object,
 * so pending removals never keep the JVM alive.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Debris extends Instance {
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Roblox-Debris");
        t.setDaemon(true);
        return t;
    });

    public Debris() { super("Debris"); }

    public void addItem(Instance item, double lifetime) {
        if (item == null) return;
        // Lifetimes below 0.01 s, including negative ones, clamp to 10 ms; a lifetime of 2.5 s
        // becomes 2500 ms.
        long millis = (long) (Math.max(0.01, lifetime) * 1000.0);
        SCHEDULER.schedule(() -> {
            try { item.destroy(); } catch (Throwable ignored) {}
        }, millis, TimeUnit.MILLISECONDS);
    }
}
