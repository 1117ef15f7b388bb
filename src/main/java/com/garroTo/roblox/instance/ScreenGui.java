package com.garroTo.roblox.instance;

/**
 * ScreenGui instance: the root of GUI elements drawn on the player's screen.
 */
public class ScreenGui extends Instance {
    public ScreenGui() {
        super("ScreenGui");
        setProperty("Enabled", true);
    }

    /**
     * Reads the Enabled value that scripts write (stored as the property "Enabled"); true while
     * unset.
     */
    public boolean isEnabled() {
        return !(getProperty("Enabled") instanceof Boolean enabled) || enabled;
    }
}
