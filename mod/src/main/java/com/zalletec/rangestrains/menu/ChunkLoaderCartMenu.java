/*
 * Defines a menu with no item slots, tied to a chunk-loader cart. The buffer constructor reads an
 * entity id and resolves it in the player's level, throwing IllegalStateException if that entity
 * is not a ChunkLoaderCartEntity. Button 0 toggles the loader, but only while the cart is alive
 * and within 8 blocks (64 is 8 squared).
 */
package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ChunkLoaderCartMenu extends AbstractContainerMenu {
    public final ChunkLoaderCartEntity cart;

    public ChunkLoaderCartMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) { this(id, inv, find(inv, data.readVarInt())); }
    public ChunkLoaderCartMenu(int id, Inventory inv, ChunkLoaderCartEntity cart) { super(RangesTrains.CHUNK_LOADER_MENU.get(), id); this.cart = cart; }
    private static ChunkLoaderCartEntity find(Inventory inv, int id) { Entity entity = inv.player.level().getEntity(id); if (entity instanceof ChunkLoaderCartEntity cart) return cart; throw new IllegalStateException("Chunk loader cart " + id + " is not available"); }
    @Override public boolean stillValid(Player player) { return cart.isAlive() && player.distanceToSqr(cart) <= 64.0; }
    /**
     * The validity check is repeated here so that a stale or distant player cannot toggle the
     * loader; other ids are refused.
     */
    @Override public boolean clickMenuButton(Player player, int id) { if (id == 0 && stillValid(player)) { cart.toggleLoader(); return true; } return false; }
    /**
     * With no slots there is nothing to shift-move.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
