/* Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping (no registry here serves it). */
package net.minecraft.client;

/** A named key binding with its default key. */
public class KeyMapping {
    private final String name;
    private final int key;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; }

    public String getName() { return name; }
    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }
}
