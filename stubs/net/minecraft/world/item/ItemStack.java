/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack (no registry here serves it). */
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);

    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public boolean isEmpty() { return item == Items.AIR; }
}
