package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.SupplyHopperBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The supply hopper's 16 band slots, four rows of four (rails, fuel, bridge blocks, torches),
 * above the player inventory.
 */
public class SupplyHopperMenu extends AbstractContainerMenu {
    public final SupplyHopperBlockEntity hopper;

    /**
     * Client-side constructor. It reads the block position written when the block opened the
     * menu.
     */
    public SupplyHopperMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) { this(id, inv, find(inv, data.readBlockPos())); }
    public SupplyHopperMenu(int id, Inventory inv, SupplyHopperBlockEntity hopper) {
        super(RangesTrains.SUPPLY_HOPPER_MENU.get(), id);
        this.hopper = hopper;
        // Hopper slots come first at menu indices 0..15, row by row, so row r holds the band that
        // starts at r*4. Each slot takes only what the block entity would accept there. The
        // positions sit 1 px inside the wells SupplyHopperScreen draws at x=78, y=17 + row*22.
        for (int row = 0; row < 4; row++) for (int col = 0; col < SupplyHopperBlockEntity.SLOTS_PER_CATEGORY; col++) {
            final int slotIndex = row * SupplyHopperBlockEntity.SLOTS_PER_CATEGORY + col;
            addSlot(new Slot(hopper, slotIndex, 79 + col * 18, 18 + row * 22) { @Override public boolean mayPlace(ItemStack stack) { return hopper.canPlaceItem(slotIndex, stack); } });
        }
        // Player main inventory uses indices 9..35 and the hotbar 0..8, making menu slots 16..51,
        // 12 px below the inventory label at y=100.
        int y = 112;
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 8 + col * 18, y + 58));
    }
    private static SupplyHopperBlockEntity find(Inventory inv, BlockPos pos) { if (inv.player.level().getBlockEntity(pos) instanceof SupplyHopperBlockEntity h) return h; throw new IllegalStateException("Supply hopper at " + pos + " is not available"); }
    @Override public boolean stillValid(Player player) { return hopper.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        int size = SupplyHopperBlockEntity.SIZE;
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack source = slot.getItem(); ItemStack copy = source.copy();
        // Shift-click from a band goes to the player inventory, filling from the end. From the
        // player side the slots' mayPlace sends the stack to its own band, and an item that fits
        // no band stays put.
        if (index < size) { if (!moveItemStackTo(source, size, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(source, 0, size, false)) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
