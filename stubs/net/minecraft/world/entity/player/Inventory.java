// Stand-in for Minecraft's Inventory: holds the selected (main-hand) stack and counts its changes.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private ItemStack selected = ItemStack.EMPTY;
    private int timesChanged;

    public ItemStack getSelected() {
        return selected;
    }

    public void setSelected(ItemStack stack) {
        this.selected = stack;
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }
}
