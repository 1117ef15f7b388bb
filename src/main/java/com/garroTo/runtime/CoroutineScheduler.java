/*
 * Resumes Cobalt Lua threads after a wait measured on a simulated clock. addWaiting queues a
 * thread in a pending list; each update advances the clock, moves pending entries into the waiting
 * list, takes out those that are due, and runs each one with its elapsed time and the current
 * clock. Because new waits land only in the pending list, a thread that waits again while update
 * is resuming threads does not touch the lists being iterated, and it is picked up on the next
 * update.
 */
package com.garroTo.runtime;

import java.util.ArrayList;
import java.util.List;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaThread;
import org.squiddev.cobalt.ValueFactory;

public class CoroutineScheduler {

    public static final class WaitingThread {
        public final LuaThread thread;
        public final double resumeTime;
        public final double startTime;

        public WaitingThread(LuaThread thread, double resumeTime, double startTime) {
            this.thread = thread;
            this.resumeTime = resumeTime;
            this.startTime = startTime;
        }
    }

    private final List<WaitingThread> waitingThreads = new ArrayList<>();
    private final List<WaitingThread> pendingThreads = new ArrayList<>();
    private final List<WaitingThread> readyThreads = new ArrayList<>();
    /**
     * Seconds since start; only update advances it, and clear does not reset it.
     */
    private double currentTime = 0.0;

    public synchronized void addWaiting(LuaThread thread, double waitSeconds) {
        // Enforce a minimum wait of at least 1 frame to prevent infinite resumes in the same tick
        double duration = Math.max(0.016, waitSeconds);
        // Example: at clock 2.0, wait(0) becomes due at 2.016, and its elapsed time counts from
        // 2.0.
        pendingThreads.add(new WaitingThread(thread, currentTime + duration, currentTime));
    }

    public synchronized void update(double deltaTime) {
        currentTime += deltaTime;

        // Add new waiting threads
        if (!pendingThreads.isEmpty()) {
            waitingThreads.addAll(pendingThreads);
            pendingThreads.clear();
        }

        if (waitingThreads.isEmpty()) return;

        readyThreads.clear();
        // Walks backwards so the element swapped in from the end has already been checked; resume
        // order therefore does not follow insertion order.
        for (int i = waitingThreads.size() - 1; i >= 0; i--) {
            WaitingThread wt = waitingThreads.get(i);
            if (currentTime >= wt.resumeTime) {
                readyThreads.add(wt);
                // Swap remove for O(1) removal
                int lastIdx = waitingThreads.size() - 1;
                WaitingThread last = waitingThreads.remove(lastIdx);
                if (i < lastIdx) {
                    waitingThreads.set(i, last);
                }
            }
        }

        int count = 0;
        for (int i = 0; i < readyThreads.size(); i++) {
            WaitingThread wt = readyThreads.get(i);
            // Counts 0 through 250 pass, so at most 251 threads run per update; the rest go back
            // to waiting with their start time unchanged and run on a later update with a larger
            // elapsed time.
            if (count++ > 250) {
                waitingThreads.add(wt);
                continue;
            }
            // Resume with the actual elapsed time since it started waiting
            double actualElapsed = currentTime - wt.startTime;
            try {
                if (wt.thread.isAlive()) {
                    // Resumes with two values, for example 0.5 and 2.5 for a thread that started
                    // waiting at 2.0.
                    LuaThread.run(wt.thread, ValueFactory.varargsOf(
                        ValueFactory.valueOf(actualElapsed), 
                        ValueFactory.valueOf(currentTime)
                    ));
                }
            } catch (LuaError le) {
                // Errors from finished threads are silenced; other errors are printed, and the
                // loop goes on to the next thread.
                if (le.getMessage() != null && (le.getMessage().contains("dead thread") || le.getMessage().contains("dead coroutine"))) {
                    // Suppress errors from threads that have already finished
                } else {
                    System.err.println("[COROUTINE ERROR] " + le.getMessage());
                }
            } catch (Throwable t) {
                if (t.getMessage() != null && (t.getMessage().contains("dead thread") || t.getMessage().contains("dead coroutine"))) {
                    // Suppress
                } else {
                    String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                    System.err.println("[COROUTINE ERROR] " + msg);
                }
            }
        }
        
        readyThreads.clear();
    }

    public double getCurrentTime() {
        return currentTime;
    }

    /**
     * Drops every queued thread without resuming it.
     */
    public synchronized void clear() {
        pendingThreads.clear();
        waitingThreads.clear();
        readyThreads.clear();
    }
}
