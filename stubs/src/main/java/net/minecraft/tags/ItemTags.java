// Stand-in for Minecraft's net.minecraft.tags.ItemTags (not the game's code): the item tag keys the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> RAILS = create(ResourceLocation.withDefaultNamespace("rails"));
    public static final TagKey<Item> COALS = create(ResourceLocation.withDefaultNamespace("coals"));

    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }
}
