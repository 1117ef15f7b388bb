package com.garroTo.roblox.instance;

import com.garroTo.client.ScriptExecutionManager;
import com.garroTo.client.gui.ScriptBuilderScreen;
import com.garroTo.runtime.LuaVM;

import net.minecraft.client.Minecraft;

/**
 * A Script instance that runs its source when the source is set, or when the script is enabled
 * again.
 */
public class ScriptInstance extends Instance {

    private String source = "";
    private boolean disabled = false;
    private boolean hasExecuted = false;

    public ScriptInstance() {
        this("Script");
    }

    public ScriptInstance(String className) {
        super(className != null ? className : "Script");
    }

    public String getSource() { return source; }
    public void setSource(String src) {
        this.source = src != null ? src : "";
        // Every non-empty source set while enabled runs immediately, even if the same text has run
        // before.
        if (!disabled && !this.source.isEmpty()) {
            execute();
        }
    }

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) {
        boolean old = this.disabled;
        this.disabled = disabled;
        // Re-enabling runs the script only if it has never executed.
        if (old && !disabled && !this.source.isEmpty() && !hasExecuted) {
            execute();
        }
    }

    /**
     * Runs this script source asynchronously on a dedicated thread in the player's VM,
     * or in the client VM when the player has no session VM.
     */
    public void execute() {
        if (disabled || source == null || source.isEmpty()) return;
        // Marked before the player check, so a run skipped for lack of a player is not retried
        // when the script is enabled again.
        hasExecuted = true;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        ScriptExecutionManager.PlayerSession session = ScriptExecutionManager.getSession(mc.player.getUUID());
        LuaVM vm = session != null && session.vm != null ? session.vm : ScriptBuilderScreen.getClientVM();
        
        if (vm != null) {
            // The script runs on its own thread. Errors are logged to the console and are not
            // rethrown to the caller.
            final String code = source;
            new Thread(() -> {
                try {
                    // The source is taken when execute is called, so each call runs its own text.
                    vm.executeScript(code, "DynamicScript_" + getName());
                } catch (Throwable t) {
                    ScriptBuilderScreen.logStaticConsole("[SCRIPT ERROR] in " + getName() + ": " + t.getMessage());
                }
            }, "DynamicScript-" + getName()).start();
        }
    }
}
