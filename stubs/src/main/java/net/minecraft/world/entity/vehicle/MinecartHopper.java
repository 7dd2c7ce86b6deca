// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.MinecartHopper (not the game's code): a 5-slot hopper
// cart with an enabled switch. Moving items is left to callers (the mod's train code).
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinecartHopper extends AbstractMinecartContainer {
    private boolean enabled = true;

    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
        clearItemStacks();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public int getContainerSize() { return 5; }
    @Override public Type getMinecartType() { return Type.HOPPER; }
    @Override protected Item getDropItem() { return Items.HOPPER_MINECART; }
    @Override public BlockState getDefaultDisplayBlockState() { return Blocks.HOPPER.defaultBlockState(); }
    @Override public int getDefaultDisplayOffset() { return 1; }

    /** The stand-in has no hopper menu; opening a hopper cart opens nothing. */
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory playerInventory) { return null; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Enabled", enabled);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
    }
}
