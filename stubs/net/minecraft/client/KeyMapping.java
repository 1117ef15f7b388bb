/* Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping (no registry here serves it). */
package net.minecraft.client;

/** A named key binding with its default key. */
public class KeyMapping {
    private final String name, category;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; this.category = category; }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }
    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Host input: the key went down or up. */
    public void setDown(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }
}
