// Stand-in for Minecraft's Enchantment: a max level and the items it fits.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class Enchantment {
    private final int maxLevel;
    private final List<Item> items;

    public Enchantment(int maxLevel, Item... items) {
        this.maxLevel = maxLevel;
        this.items = List.of(items);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Fit is membership in the constructor's item list, not Minecraft's enchantment category.
     */
    public boolean canEnchant(ItemStack stack) {
        return items.contains(stack.getItem());
    }

    public final boolean isCompatibleWith(Enchantment other) {
        return checkCompatibility(other) && other.checkCompatibility(this);
    }

    protected boolean checkCompatibility(Enchantment other) {
        return this != other;
    }
}
