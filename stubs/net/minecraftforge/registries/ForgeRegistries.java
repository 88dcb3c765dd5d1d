// Stand-in for Forge's ForgeRegistries: ITEMS holds a fixed short list of vanilla items.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final ItemRegistry ITEMS = new ItemRegistry(
            "stick", "oak_planks", "crafting_table", "diamond", "diamond_sword", "netherite_ingot",
            "golden_apple", "enchanted_golden_apple", "cake", "bread");

    private ForgeRegistries() {
    }

    public static final class ItemRegistry {
        private final Map<ResourceLocation, Item> items = new HashMap<>();
        private final Map<Item, ResourceLocation> keys = new HashMap<>();

        private ItemRegistry(String... paths) {
            for (String path : paths) {
                ResourceLocation id = new ResourceLocation(path);
                Item item = new Item();
                items.put(id, item);
                keys.put(item, id);
            }
        }

        /** The item registered under the id, or null. */
        public Item getValue(ResourceLocation id) {
            return items.get(id);
        }

        /** The id of the item, or null when it is not registered. */
        public ResourceLocation getKey(Item item) {
            return keys.get(item);
        }
    }
}
