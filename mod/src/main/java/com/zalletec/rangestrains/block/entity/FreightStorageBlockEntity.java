package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.menu.FreightStorageMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One flat container of 9 pages of 54 slots. Slot p*54+s is page p, slot s; FreightStorageMenu
 * shows one page at a time, and hoppers and hopper carts see all 486 slots.
 */
public class FreightStorageBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOTS_PER_PAGE = 54;
    public static final int PAGES = 9;
    /**
     * SIZE works out to 486; FreightStorageMenu and FreightStorageScreen hold the same page count
     * and must change with it.
     */
    public static final int SIZE = SLOTS_PER_PAGE * PAGES;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public FreightStorageBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.FREIGHT_STORAGE_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> value) {
        items = value;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.rangestrains.freight_storage");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new FreightStorageMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Each stack keeps an int slot: ContainerHelper's byte slot would fold slots 256+ onto 0+.
        ListTag list = new ListTag();
        for (int slot = 0; slot < SIZE; slot++) {
            if (!items.get(slot).isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", slot);
                list.add(items.get(slot).save(registries, entry));
            }
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The list is rebuilt so slots missing from the tag read as empty instead of keeping old
        // stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < SIZE) items.set(slot, ItemStack.parseOptional(registries, entry));
        }
    }
}
