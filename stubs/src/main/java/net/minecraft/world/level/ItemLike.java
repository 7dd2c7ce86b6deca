// Stand-in for Minecraft's net.minecraft.world.level.ItemLike (not the game's code): anything that names an item (items, blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
