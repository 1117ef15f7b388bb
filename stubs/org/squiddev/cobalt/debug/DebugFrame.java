/* Stand-in for Cobalt's org.squiddev.cobalt.debug.DebugFrame (no registry here serves Cobalt); LuaJ keeps its own frames. */
package org.squiddev.cobalt.debug;

public final class DebugFrame {
    private DebugFrame() {}
}
