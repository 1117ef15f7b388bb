/* Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyboardHandler (no registry here serves it). */
package net.minecraft.client;

/** The clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
