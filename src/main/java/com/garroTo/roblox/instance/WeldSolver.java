package com.garroTo.roblox.instance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Weld solver: propagates CFrames from root and anchored parts through
 * the welds of an instance tree.
 */
public class WeldSolver {

    /** Solve all welds in the given tree. */
    public static void solve(Instance root) {
        // Anchors keep their CFrames. Any part not reachable from an anchor through welds is never
        // moved.
        if (root == null) return;

        // Collect all welds in the tree
        List<Weld> welds = new ArrayList<>();
        collectWelds(root, welds);
        if (welds.isEmpty()) return;

        // Find root parts (HumanoidRootPart, RootPart, or anchored parts)
        Set<Part> solved = new HashSet<>();
        // If no part qualifies as an anchor, the queue starts empty and no part is moved.
        collectAnchors(root, solved);

        // Build adjacency as Map<Part, List<Weld>>
        Map<Part, List<Weld>> adj = new HashMap<>();
        for (Weld w : welds) {
            Part p0 = w.getPart0();
            Part p1 = w.getPart1();
            // Welds that are missing either part, or that weld a part to itself, are left out of
            // the graph.
            if (p0 != null && p1 != null && p0 != p1) {
                adj.computeIfAbsent(p0, k -> new ArrayList<>()).add(w);
                adj.computeIfAbsent(p1, k -> new ArrayList<>()).add(w);
            }
        }

        // BFS: propagate CFrame from solved parts through welds
        ArrayDeque<Part> queue = new ArrayDeque<>(solved);
        // Each part is positioned only once, by the first weld that reaches it in breadth-first
        // order. Later welds to an already solved part are ignored, so cycles terminate and parts
        // nearer an anchor take priority.
        while (!queue.isEmpty()) {
            Part cur = queue.poll();
            List<Weld> connected = adj.get(cur);
            if (connected == null) continue;
            for (Weld w : connected) {
                Part p0 = w.getPart0(), p1 = w.getPart1();
                if (p0 == cur && !solved.contains(p1)) {
                    // A factor of 1.0 gives rigid placement.
                    p1.setCFrame(w.calculatePart1CFrame(1.0));
                    solved.add(p1);
                    queue.add(p1);
                } else if (p1 == cur && !solved.contains(p0)) {
                    p0.setCFrame(w.calculatePart0CFrame(1.0));
                    solved.add(p0);
                    queue.add(p0);
                }
            }
        }
    }

    private static void collectAnchors(Instance current, Set<Part> solved) {
        if (current == null) return;
        if (current instanceof Part p) {
            // Root parts: HumanoidRootPart, RootPart, or any anchored part
            String name = p.getName();
            if ("HumanoidRootPart".equals(name) || "RootPart".equals(name)
                    || p.isAnchored()) {
                solved.add(p);
            }
        }
        for (Instance child : current.getChildren()) collectAnchors(child, solved);
    }

    private static void collectWelds(Instance current, List<Weld> out) {
        if (current == null) return;
        // instanceof also collects subclasses of Weld.
        if (current instanceof com.garroTo.roblox.instance.Weld w) out.add(w);
        for (Instance child : current.getChildren()) collectWelds(child, out);
    }
}
