// Stand-in for Minecraft's net.minecraft.world.item.Items (not the game's code): only the vanilla items the mod
// names (plus air and the 16 dyes DyeItem.byColor hands out), registered under minecraft:<name>, with the fuel
// burn times of the fuels the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));

    public static final Item COAL = register("coal", new Item(new Item.Properties()).burnTime(1600));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()).burnTime(1600));
    public static final Item COAL_BLOCK = register("coal_block", block(Blocks.COAL_BLOCK).burnTime(16000));

    public static final Item RAIL = register("rail", block(Blocks.RAIL));
    public static final Item POWERED_RAIL = register("powered_rail", block(Blocks.POWERED_RAIL));
    public static final Item DETECTOR_RAIL = register("detector_rail", block(Blocks.DETECTOR_RAIL));
    public static final Item ACTIVATOR_RAIL = register("activator_rail", block(Blocks.ACTIVATOR_RAIL));

    public static final Item STONE = register("stone", block(Blocks.STONE));
    public static final Item COBBLESTONE = register("cobblestone", block(Blocks.COBBLESTONE));

    public static final Item TORCH = register("torch", block(Blocks.TORCH));
    public static final Item SOUL_TORCH = register("soul_torch", block(Blocks.SOUL_TORCH));
    public static final Item REDSTONE_TORCH = register("redstone_torch", block(Blocks.REDSTONE_TORCH));

    /**
     * These pickaxes are plain items that only carry durability, whereas the game makes them
     * pickaxe items with a tool tier, mining speed and attack damage.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));

    public static final Item MINECART = register("minecart", cart(AbstractMinecart.Type.RIDEABLE));
    public static final Item CHEST_MINECART = register("chest_minecart", cart(AbstractMinecart.Type.CHEST));
    public static final Item FURNACE_MINECART = register("furnace_minecart", cart(AbstractMinecart.Type.FURNACE));
    public static final Item TNT_MINECART = register("tnt_minecart", cart(AbstractMinecart.Type.TNT));
    public static final Item HOPPER_MINECART = register("hopper_minecart", cart(AbstractMinecart.Type.HOPPER));
    public static final Item COMMAND_BLOCK_MINECART = register("command_block_minecart", cart(AbstractMinecart.Type.COMMAND_BLOCK));

    static {
        // The dyes are registered by name only and have no static fields here, unlike the game,
        // where each dye item has its own constant in Items.
        for (DyeColor color : DyeColor.values()) register(color.getName() + "_dye", new DyeItem(color, new Item.Properties()));
    }

    private Items() {}

    /** Makes sure the items above exist (class initialisation). */
    public static void bootstrap() {}

    private static Item block(Block block) { return new BlockItem(block, new Item.Properties()); }

    private static Item cart(AbstractMinecart.Type type) { return new MinecartItem(type, new Item.Properties().stacksTo(1)); }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
        return item;
    }
}
