/*
 * Defines a paged menu over a freight storage block entity. One synced data slot holds the page
 * number, and PageView turns each visible slot into a storage index for that page, so all menu
 * slots follow the page without being rebuilt. Pages are clamped to 0..8. Buttons 0 and 1 step
 * back and forward on the server, which then broadcasts the change. The player's inventory follows
 * the page slots.
 */
package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.FreightStorageBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FreightStorageMenu extends AbstractContainerMenu {
    public final FreightStorageBlockEntity storage;
    /**
     * This single int is registered with addDataSlots, so the server's page number reaches the
     * client; it starts at 0.
     */
    private final ContainerData pageData = new SimpleContainerData(1);
    private final Container pageView;

    /** Exposes the currently selected 54-slot page of the storage as its own container. */
    private final class PageView implements Container {
        /**
         * For example, page 2, slot 5 maps to 2 × SLOTS_PER_PAGE + 5.
         */
        private int map(int slot) { return page() * FreightStorageBlockEntity.SLOTS_PER_PAGE + slot; }
        @Override public int getContainerSize() { return FreightStorageBlockEntity.SLOTS_PER_PAGE; }
        @Override public boolean isEmpty() { for (int i=0;i<getContainerSize();i++) if (!getItem(i).isEmpty()) return false; return true; }
        @Override public ItemStack getItem(int slot) { return storage.getItem(map(slot)); }
        @Override public ItemStack removeItem(int slot, int amount) { return storage.removeItem(map(slot), amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return storage.removeItemNoUpdate(map(slot)); }
        @Override public void setItem(int slot, ItemStack stack) { storage.setItem(map(slot), stack); }
        @Override public void setChanged() { storage.setChanged(); }
        @Override public boolean stillValid(Player player) { return storage.stillValid(player); }
        /**
         * Only the current page is cleared, not the whole storage.
         */
        @Override public void clearContent() { for (int i=0;i<getContainerSize();i++) storage.setItem(map(i), ItemStack.EMPTY); }
    }

    public FreightStorageMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) { this(id, inv, find(inv, data.readBlockPos())); }
    public FreightStorageMenu(int id, Inventory inv, FreightStorageBlockEntity storage) {
        super(RangesTrains.FREIGHT_STORAGE_MENU.get(), id);
        this.storage = storage;
        this.pageView = new PageView();
        addDataSlots(pageData);
        // Menu indices 0 to 53 are the page view, the range quickMoveStack treats as storage.
        for (int row=0; row<6; row++) for (int col=0; col<9; col++) addSlot(new Slot(pageView, col+row*9, 8+col*18, 30+row*18));
        // y is 30 + 108 + 13 = 151, which puts the hotbar at 209.
        int y=30+6*18+13;
        for (int row=0; row<3; row++) for (int col=0; col<9; col++) addSlot(new Slot(inv, col+row*9+9, 8+col*18, y+row*18));
        for (int col=0; col<9; col++) addSlot(new Slot(inv, col, 8+col*18, y+58));
    }
    private static FreightStorageBlockEntity find(Inventory inv, BlockPos pos) { if (inv.player.level().getBlockEntity(pos) instanceof FreightStorageBlockEntity s) return s; throw new IllegalStateException("Freight storage at " + pos + " is not available"); }
    /**
     * The stored value is clamped before use, so a synced 12 reads as page 8 and map never goes
     * past the ninth page.
     */
    public int page() { return Math.max(0, Math.min(8, pageData.get(0))); }
    /**
     * Applies the same page step as clickMenuButton, but only to the local data, with no validity
     * check and no broadcast.
     */
    public void previewPageButton(int id) { if (id == 0 && page() > 0) pageData.set(0, page()-1); else if (id == 1 && page() < 8) pageData.set(0, page()+1); }
    /**
     * Returns false at either end or for an unknown id. On success, broadcastChanges sends the new
     * page number and slot contents.
     */
    @Override public boolean clickMenuButton(Player player, int id) { if (!stillValid(player)) return false; if (id==0 && page()>0) pageData.set(0, page()-1); else if (id==1 && page()<8) pageData.set(0, page()+1); else return false; broadcastChanges(); return true; }
    @Override public boolean stillValid(Player player) { return storage.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack source = slot.getItem(); ItemStack copy = source.copy();
        // Page slots move into the player inventory, filling from the end; player items move into
        // the visible page only.
        if (index < FreightStorageBlockEntity.SLOTS_PER_PAGE) { if (!moveItemStackTo(source, FreightStorageBlockEntity.SLOTS_PER_PAGE, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(source, 0, FreightStorageBlockEntity.SLOTS_PER_PAGE, false)) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
