// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the game's code): the registries as plain maps, plus a by-key lookup for the host.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    /** Unknown ids answer with air, as in the game. */
    public static final Registry<Block> BLOCK = add(new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<Item> ITEM = add(new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Registry<>(Registries.ENTITY_TYPE));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new Registry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new Registry<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB));

    private BuiltInRegistries() {}

    /** Host helper: makes a registry findable through byKey (NeoForge registries add themselves here). */
    public static <T> Registry<T> add(Registry<T> registry) {
        BY_KEY.put(registry.key(), registry);
        return registry;
    }

    /** Host helper: the registry with this key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) { return BY_KEY.get(key); }

    /** Host helper: every registry added so far. */
    public static Iterable<Registry<?>> all() { return BY_KEY.values(); }
}
