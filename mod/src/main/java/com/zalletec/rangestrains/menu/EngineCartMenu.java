/*
 * Defines the engine cart's menu: three fuel slots on the engine, followed by the 27 main slots
 * and 9 hotbar slots of the player's inventory. Buttons 0 to 3 toggle running, mount, set forward
 * and set reverse, each only while the engine is alive and within 8 blocks. Shift-clicking sends
 * fuel from the engine to the player and sends burnable items from the player into the fuel slots.
 */
package com.zalletec.rangestrains.menu;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class EngineCartMenu extends AbstractContainerMenu {
    public final EngineCartEntity engine;
    public EngineCartMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf data) { this(id, playerInventory, findEngine(playerInventory, data.readVarInt())); }
    public EngineCartMenu(int id, Inventory playerInventory, EngineCartEntity engine) {
        super(RangesTrains.ENGINE_MENU.get(), id); this.engine = engine;
        // The fuel slots accept only items with a positive smelting burn time, and they are menu
        // indices 0 to 2, which quickMoveStack depends on.
        for (int i = 0; i < 3; i++) { addSlot(new Slot(engine, i, 62 + i * 18, 41) { @Override public boolean mayPlace(ItemStack stack) { return stack.getBurnTime(RecipeType.SMELTING) > 0; } }); }
        int y = 84;
        // Player inventory indices 9 to 35 are the main rows; the hotbar, indices 0 to 8, sits 58
        // pixels below the top row.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, y + 58));
    }
    private static EngineCartEntity findEngine(Inventory inv, int entityId) { Entity e = inv.player.level().getEntity(entityId); if (e instanceof EngineCartEntity engine) return engine; throw new IllegalStateException("Engine cart "+entityId+" is not available"); }
    @Override public boolean stillValid(Player player) { return engine.isAlive() && player.distanceToSqr(engine) <= 64.0; }
    @Override public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player)) return false;
        if (id == 0) { engine.toggleRunning(player); return true; }
        // The player mounts only if not already riding with the engine; either way the click
        // counts as handled.
        if (id == 1) { if (!player.isPassengerOfSameVehicle(engine)) player.startRiding(engine); return true; }
        if (id == 2) { engine.setReversed(false); return true; }
        if (id == 3) { engine.setReversed(true); return true; }
        return false;
    }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack current = slot.getItem(); ItemStack copy = current.copy();
        // Engine slots move into player slots 3 to the end, filling from the end. A player item
        // moves only if it burns, and only into slots 0 to 2.
        if (index < 3) { if (!this.moveItemStackTo(current, 3, this.slots.size(), true)) return ItemStack.EMPTY; }
        else { if (current.getBurnTime(RecipeType.SMELTING) <= 0) return ItemStack.EMPTY; if (!this.moveItemStackTo(current, 0, 3, false)) return ItemStack.EMPTY; }
        // An emptied source slot is cleared, otherwise it is marked changed. Returning the copy
        // reports that something moved, and EMPTY reports that nothing did.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
