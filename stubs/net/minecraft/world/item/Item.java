/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item (no registry here serves it). */
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
