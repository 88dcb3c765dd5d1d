// Stand-in for Minecraft's Item: one instance per registered item id (see ForgeRegistries.ITEMS).
package net.minecraft.world.item;

public class Item {
}
