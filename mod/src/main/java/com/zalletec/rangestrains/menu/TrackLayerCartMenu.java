/*
 * Builds the container menu for a track layer cart: five cart slots (three fuel, one drill
 * upgrade, one block), followed by the player's 27 main slots and 9 hotbar slots. The server
 * passes the cart entity directly, while the client reads the cart's entity id from the buffer and
 * looks it up in its own level. Shift-click routing in quickMoveStack depends on this slot order:
 * menu indices 0–4 are the cart and 5–40 are the player.
 */
package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class TrackLayerCartMenu extends AbstractContainerMenu {
    public final TrackLayerCartEntity trackLayer;

    public TrackLayerCartMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(id, playerInventory, findTrackLayer(playerInventory, data.readVarInt()));
    }

    public TrackLayerCartMenu(int id, Inventory playerInventory, TrackLayerCartEntity trackLayer) {
        super(RangesTrains.TRACK_LAYER_MENU.get(), id);
        this.trackLayer = trackLayer;

        // Menu slots 0–2 map to cart indices 0–2 at x 44, 62 and 80, and accept only items with a
        // smelting burn time above zero.
        for (int i = 0; i < 3; i++) {
            addSlot(new Slot(trackLayer, i, 44 + i * 18, 126) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getBurnTime(RecipeType.SMELTING) > 0;
                }
            });
        }
        // Slot 3 holds a single drill upgrade.
        addSlot(new Slot(trackLayer, 3, 116, 126) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(RangesTrains.DRILL_5X5_UPGRADE.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Slot 4 holds one block item of any kind.
        addSlot(new Slot(trackLayer, 4, 8, 126) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof BlockItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // The main inventory uses indices 9–35 in rows at y 167, 185 and 203. The hotbar uses
        // indices 0–8 and sits 58 below the first row, at y 225.
        int y = 167;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, y + 58));
    }

    private static TrackLayerCartEntity findTrackLayer(Inventory inv, int entityId) {
        Entity entity = inv.player.level().getEntity(entityId);
        // Throws rather than returning null when the id is missing or belongs to another entity
        // type.
        if (entity instanceof TrackLayerCartEntity trackLayer) return trackLayer;
        throw new IllegalStateException("Track layer cart " + entityId + " is not available");
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the cart dies or the player is more than 8 blocks away (64 is 8
        // squared).
        return trackLayer.isAlive() && player.distanceToSqr(trackLayer) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack copy = current.copy();

        if (index < 5) {
            // Items from cart slots go into player slots 5 to the end, filled from the last slot
            // backwards, so the hotbar is tried first.
            if (!moveItemStackTo(current, 5, slots.size(), true)) return ItemStack.EMPTY;
        } else if (current.is(RangesTrains.DRILL_5X5_UPGRADE.get())) {
            if (!moveItemStackTo(current, 3, 4, false)) return ItemStack.EMPTY;
        } else if (current.getBurnTime(RecipeType.SMELTING) > 0) {
            if (!moveItemStackTo(current, 0, 3, false)) return ItemStack.EMPTY;
        } else if (current.getItem() instanceof BlockItem) {
            if (!moveItemStackTo(current, 4, 5, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        // A fully moved stack clears the source slot, while a partial move only marks it changed.
        // The returned copy is the stack as it was before the move.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
