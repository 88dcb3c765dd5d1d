// Stand-in for Minecraft's SimpleContainer: a Container over the given stacks, such as a crafting grid.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] stacks;

    public SimpleContainer(ItemStack... stacks) {
        this.stacks = stacks;
    }

    @Override
    public int m_6643_() {
        return stacks.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return stacks[slot];
    }
}
