/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items (no registry here serves it). */
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item AIR = new Item("air");
    public static final Item STONE_BUTTON = new Item("stone_button");
}
