// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.MinecartChest (not the game's code): a 27-slot chest cart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinecartChest extends AbstractMinecartContainer {
    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) {
        super(type, level);
        clearItemStacks();
    }

    @Override public int getContainerSize() { return 27; }
    @Override public Type getMinecartType() { return Type.CHEST; }
    @Override protected Item getDropItem() { return Items.CHEST_MINECART; }
    @Override public BlockState getDefaultDisplayBlockState() { return Blocks.CHEST.defaultBlockState(); }
    @Override public int getDefaultDisplayOffset() { return 8; }

    /** The stand-in has no chest menu; opening a chest cart opens nothing. */
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) { return null; }
}
