package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.entity.SupplyCartEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The supply cart's 54 slots and its role. Items can be taken out here but never put in; they
 * only enter through supply hoppers. The role travels in a synced data slot, because the client
 * copy of the cart does not know it.
 */
public class SupplyCartMenu extends AbstractContainerMenu {
    public final SupplyCartEntity cart;
    /**
     * A single synced int holds the role id, so the client's getRole follows the server.
     */
    private final SimpleContainerData roleData = new SimpleContainerData(1);

    /**
     * Client-side constructor. It reads the entity id written by the cart's writeClientSideData.
     */
    public SupplyCartMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) { this(id, inv, find(inv, data.readVarInt())); }
    public SupplyCartMenu(int id, Inventory inv, SupplyCartEntity cart) {
        super(SupplyCartUiBootstrap.MENU_TYPE, id);
        this.cart = cart;
        addDataSlots(roleData);
        syncFromCart();
        // Cart slots come first at menu indices 0..53, followed by 27 main inventory slots and 9
        // hotbar slots. The positions sit 1 px inside the wells SupplyCartScreen draws: cart from
        // y=17, player from y=139 and the hotbar at y=197.
        for (int row = 0; row < 6; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(cart, col + row * 9, 8 + col * 18, 18 + row * 18) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 8 + col * 18, 198));
    }
    /**
     * Throws rather than returning null when the entity is missing or of another type, for example
     * if it unloaded before the open packet arrived.
     */
    private static SupplyCartEntity find(Inventory inv, int id) { Entity entity = inv.player.level().getEntity(id); if (entity instanceof SupplyCartEntity cart) return cart; throw new IllegalStateException("Supply cart " + id + " is not available"); }
    /**
     * Only the server's cart knows its role; on the client the value arrives through the data
     * slot.
     */
    private void syncFromCart() { if (!cart.level().isClientSide) roleData.set(0, cart.getSupplyRole().id()); }
    /**
     * Re-reads the role before each broadcast, so a change made through another player's menu
     * reaches this one too.
     */
    @Override public void broadcastChanges() { syncFromCart(); super.broadcastChanges(); }
    public SupplyCartEntity.SupplyRole getRole() { return SupplyCartEntity.SupplyRole.byId(roleData.get(0)); }
    /**
     * The button id is the role's ordinal, as SupplyCartScreen sends it. An id outside the roles
     * changes nothing.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        SupplyCartEntity.SupplyRole[] roles = SupplyCartEntity.SupplyRole.values();
        if (!stillValid(player) || id < 0 || id >= roles.length) return false;
        cart.setSupplyRole(roles[id]);
        broadcastChanges();
        return true;
    }
    /**
     * 64.0 is a squared distance, so the limit is 8 blocks.
     */
    @Override public boolean stillValid(Player player) { return cart.isAlive() && player.distanceToSqr(cart) <= 64.0; }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack source = slot.getItem(); ItemStack copy = source.copy();
        // Shift-click from the cart goes to the player inventory, filling from the end. Nothing
        // moves from the player side, since the cart takes items only from supply hoppers.
        if (index >= SupplyCartEntity.SIZE) return ItemStack.EMPTY;
        if (!moveItemStackTo(source, SupplyCartEntity.SIZE, slots.size(), true)) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
