// Stand-in for Forge's ForgeRegistries: the item and enchantment registries, holding the vanilla content the mod meets.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new Registry<>();
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new Registry<>();

    static {
        // Only four items and thirteen enchantments are registered here, unlike Forge, whose
        // registries hold every vanilla entry.
        Item sword = item("diamond_sword");
        Item pickaxe = item("diamond_pickaxe");
        item("book");
        item("stick");
        enchantment("sharpness", 5, sword);
        enchantment("smite", 5, sword);
        enchantment("bane_of_arthropods", 5, sword);
        enchantment("sweeping_edge", 3, sword);
        enchantment("looting", 3, sword);
        enchantment("fire_aspect", 2, sword);
        enchantment("knockback", 2, sword);
        enchantment("efficiency", 5, pickaxe);
        enchantment("fortune", 3, pickaxe);
        enchantment("silk_touch", 1, pickaxe);
        enchantment("unbreaking", 3, sword, pickaxe);
        enchantment("mending", 1, sword, pickaxe);
        enchantment("vanishing_curse", 1, sword, pickaxe);
    }

    private static Item item(String path) {
        Item item = new Item();
        ITEMS.register("minecraft:" + path, item);
        return item;
    }

    private static void enchantment(String path, int maxLevel, Item... items) {
        ENCHANTMENTS.register("minecraft:" + path, new Enchantment(maxLevel, items));
    }

    private static final class Registry<V> implements IForgeRegistry<V> {
        private final Map<String, V> byId = new LinkedHashMap<>();
        private final Map<V, ResourceLocation> ids = new LinkedHashMap<>();

        @Override
        public void register(String key, V value) {
            ResourceLocation id = new ResourceLocation(key);
            byId.put(id.toString(), value);
            ids.put(value, id);
        }

        @Override
        public V getValue(ResourceLocation key) {
            // An unknown id gives null here, whereas Forge's item registry returns its default
            // entry, air.
            return byId.get(key.toString());
        }

        @Override
        public ResourceLocation getKey(V value) {
            return ids.get(value);
        }

        @Override
        public Collection<V> getValues() {
            return ids.keySet();
        }
    }
}
