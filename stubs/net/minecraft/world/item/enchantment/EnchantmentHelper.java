// Stand-in for Minecraft's EnchantmentHelper: reads and replaces a stack's enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnchantmentHelper {
    /**
     * Enchanted books read this same map; Minecraft reads their stored enchantments.
     */
    public static Map<Enchantment, Integer> getEnchantments(ItemStack stack) {
        return new LinkedHashMap<>(stack.getAllEnchantments());
    }

    public static void setEnchantments(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        stack.getAllEnchantments().clear();
        stack.getAllEnchantments().putAll(enchantments);
    }
}
