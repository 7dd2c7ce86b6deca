/*
 * Runs a sixteen-slot hopper split into four bands of four slots (rails, fuel, blocks, torches),
 * which pulls items in through vanilla hopper pickup and feeds them into nearby supply carts.
 * serverTick does its work once every eight ticks: first up to eight pull attempts, then a walk
 * over the slots in order. For each non-empty slot it finds the best supply cart for that slot's
 * category and inserts up to a per-slot amount, and all slots draw on one shared total budget.
 * canPlaceItem keeps every item in the band that matches its category, and nothing can be taken
 * out through a face. On load, saved stacks are sorted back into their bands, and equal stacks are
 * merged.
 */
package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.menu.SupplyHopperMenu;
import com.zalletec.rangestrains.train.TrainInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class SupplyHopperBlockEntity extends BaseContainerBlockEntity implements Hopper, WorldlyContainer {
    /**
     * Bands sit in slot order: rails 0-3, fuel 4-7, blocks 8-11, torches 12-15, so SIZE is 16.
     * Changing this constant moves every band, and categoryForSlot, firstSlot and the menu layout
     * all depend on it.
     */
    public static final int SLOTS_PER_CATEGORY = 4;
    public static final int RAIL_START = 0;
    public static final int FUEL_START = RAIL_START + SLOTS_PER_CATEGORY;
    public static final int BLOCK_START = FUEL_START + SLOTS_PER_CATEGORY;
    public static final int TORCH_START = BLOCK_START + SLOTS_PER_CATEGORY;
    public static final int SIZE = TORCH_START + SLOTS_PER_CATEGORY;

    /**
     * After a run the cooldown is set to 7 and counts down once per tick, so the next run comes on
     * the eighth tick.
     */
    private static final int TICK_INTERVAL = 8;
    /**
     * Each run moves at most 32 items into carts in total, at most 8 from any one slot, and makes
     * at most 8 successful pulls.
     */
    private static final int TOTAL_BUDGET = 32;
    private static final int PER_SLOT_BUDGET = 8;
    private static final int PULL_BUDGET = 8;
    /**
     * One shared array that getSlotsForFace returns for every side, so callers must not change it.
     */
    private static final int[] ALL_SLOTS = buildAllSlots();

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private int cooldown;

    public SupplyHopperBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.SUPPLY_HOPPER_BLOCK_ENTITY.get(), pos, state);
    }

    private static int[] buildAllSlots() {
        int[] slots = new int[SIZE];
        for (int i = 0; i < SIZE; i++) slots[i] = i;
        return slots;
    }

    /**
     * Returns -1 for any category without a band, such as NONE, and insertMigrated treats a
     * negative start as "drop this stack".
     */
    public static int firstSlot(TrainInventory.SupplyCategory category) {
        return switch (category) {
            case RAILS -> RAIL_START;
            case FUEL -> FUEL_START;
            case BLOCKS -> BLOCK_START;
            case TORCHES -> TORCH_START;
            default -> -1;
        };
    }

    /**
     * Maps a slot back to its band. For example, slot 9 fails the rails and fuel ranges, passes 8
     * <= 9 < 12, and gives BLOCKS. Negative slots and slots from 16 up give NONE.
     */
    public static TrainInventory.SupplyCategory categoryForSlot(int slot) {
        if (slot >= RAIL_START && slot < RAIL_START + SLOTS_PER_CATEGORY) return TrainInventory.SupplyCategory.RAILS;
        if (slot >= FUEL_START && slot < FUEL_START + SLOTS_PER_CATEGORY) return TrainInventory.SupplyCategory.FUEL;
        if (slot >= BLOCK_START && slot < BLOCK_START + SLOTS_PER_CATEGORY) return TrainInventory.SupplyCategory.BLOCKS;
        if (slot >= TORCH_START && slot < TORCH_START + SLOTS_PER_CATEGORY) return TrainInventory.SupplyCategory.TORCHES;
        return TrainInventory.SupplyCategory.NONE;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  SupplyHopperBlockEntity hopper) {
        if (hopper.cooldown > 0) {
            hopper.cooldown--;
            return;
        }
        // The cooldown is reset before the ENABLED check, so a disabled hopper also only checks
        // again every eight ticks.
        hopper.cooldown = TICK_INTERVAL - 1;

        // A state with ENABLED false stops both pulling and pushing. The hasProperty guard lets
        // the entity sit on a block state that lacks this property, and such a state is treated as
        // enabled.
        if (state.hasProperty(HopperBlock.ENABLED) && !state.getValue(HopperBlock.ENABLED)) return;

        boolean pulledAny = false;
        // Each call is one vanilla pull attempt. The loop stops at the first attempt that moves
        // nothing, or after eight successful ones.
        for (int pulls = 0; pulls < PULL_BUDGET; pulls++) {
            if (!HopperBlockEntity.suckInItems(level, hopper)) break;
            pulledAny = true;
        }

        int totalBudget = TOTAL_BUDGET;
        boolean movedAny = false;
        // Slots are walked from 0 upward, so rails are served before fuel, blocks and torches, and
        // the earlier bands can use up the whole budget.
        for (int slot = 0; slot < hopper.getContainerSize() && totalBudget > 0; slot++) {
            ItemStack stack = hopper.getItem(slot);
            if (stack.isEmpty()) continue;
            TrainInventory.SupplyCategory category = categoryForSlot(slot);
            if (category == TrainInventory.SupplyCategory.NONE) continue;
            // The cart search runs again for each slot, so two slots in the same band may feed
            // different carts if the carts change between them.
            SupplyCartEntity cart = hopper.findCompatibleSupplyCart(level, pos, category);
            if (cart == null) continue;
            // For example, with 32 left in the budget and a slot holding 5 items, attempt =
            // min(min(8, 32), 5) = 5. With full slots, four slots of 8 each use up the budget and
            // end the loop.
            int attempt = Math.min(Math.min(PER_SLOT_BUDGET, totalBudget), stack.getCount());
            int moved = cart.insertFromSupplyHopper(stack, category, attempt);
            if (moved > 0) {
                // The hopper takes the count the cart reports off its own stack.
                stack.shrink(moved);
                if (stack.isEmpty()) hopper.setItem(slot, ItemStack.EMPTY);
                totalBudget -= moved;
                movedAny = true;
                cart.setChanged();
            }
        }
        // The hopper is marked dirty only when a pull or a push actually happened.
        if (pulledAny || movedAny) hopper.setChanged();
    }

    /** Picks the closest cart dedicated to the category, falling back to the closest mixed cart. */
    private SupplyCartEntity findCompatibleSupplyCart(Level level, BlockPos pos,
                                                      TrainInventory.SupplyCategory category) {
        // Returns null for a null or NONE category, and serverTick then skips the slot.
        if (category == null || category == TrainInventory.SupplyCategory.NONE) return null;
        double centerX = pos.getX() + 0.5D;
        double centerY = pos.getY() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        double maxHorizontal = 1.35D;
        // The box reaches 1.35 blocks past each side of the block, and from 0.75 below its floor
        // to 2.75 above it, so carts beside and above the hopper are found. The circle test below
        // then narrows this horizontally to a radius of 1.35 around the block centre.
        AABB search = new AABB(pos.getX() - maxHorizontal, pos.getY() - 0.75D, pos.getZ() - maxHorizontal,
                pos.getX() + 1.0D + maxHorizontal, pos.getY() + 2.75D, pos.getZ() + 1.0D + maxHorizontal);
        List<SupplyCartEntity> carts = level.getEntitiesOfClass(SupplyCartEntity.class, search, Entity::isAlive);
        SupplyCartEntity bestExact = null;
        SupplyCartEntity bestMixed = null;
        double bestExactScore = Double.MAX_VALUE;
        double bestMixedScore = Double.MAX_VALUE;
        for (SupplyCartEntity candidate : carts) {
            if (!candidate.acceptsCategory(category)) continue;
            double dx = candidate.getX() - centerX;
            double dz = candidate.getZ() - centerZ;
            double horizontalSq = dx * dx + dz * dz;
            // Compares squared lengths against 1.35 squared (1.8225). For example, a cart at dx =
            // 1.0 and dz = 1.0 has 2.0 and is rejected even though it is inside the box.
            if (horizontalSq > maxHorizontal * maxHorizontal) continue;
            double dy = candidate.getY() - centerY;
            // Height counts at only 5%, so horizontal closeness decides. A cart straight above
            // with dy = 2 scores 0.2, which beats a level cart at dx = 0.5, which scores 0.25.
            double score = horizontalSq + dy * dy * 0.05D;
            SupplyCartEntity.SupplyRole role = candidate.getSupplyRole();
            // Only a dedicated cart whose role is this category counts as exact. Mixed carts, and
            // any other carts that still accept the category, compete in the fallback pool.
            if (role != SupplyCartEntity.SupplyRole.MIXED && role.category() == category) {
                if (score < bestExactScore) {
                    bestExactScore = score;
                    bestExact = candidate;
                }
            } else if (score < bestMixedScore) {
                bestMixedScore = score;
                bestMixed = candidate;
            }
        }
        // An exact cart wins even when a mixed cart is closer.
        return bestExact != null ? bestExact : bestMixed;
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
    public boolean canPlaceItem(int slot, ItemStack stack) {
        TrainInventory.SupplyCategory wanted = categoryForSlot(slot);
        return wanted != TrainInventory.SupplyCategory.NONE
                && TrainInventory.supplyCategory(stack) == wanted;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Face extraction is always refused, so adjacent automation cannot drain the hopper, and
        // items leave only into carts.
        return false;
    }

    /**
     * The Hopper interface position is the block centre, and vanilla pickup measures from it.
     */
    @Override
    public double getLevelX() {
        return worldPosition.getX() + 0.5D;
    }

    @Override
    public double getLevelY() {
        return worldPosition.getY() + 0.5D;
    }

    @Override
    public double getLevelZ() {
        return worldPosition.getZ() + 0.5D;
    }

    @Override
    public boolean isGridAligned() {
        // Reports a fixed block-grid position, as a placed hopper does, as opposed to a moving
        // hopper minecart.
        return true;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.rangestrains.supply_hopper");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new SupplyHopperMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        // The cooldown is saved, so a reload keeps the tick phase. loadAdditional clamps a
        // negative value to 0.
        tag.putInt("Cooldown", cooldown);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> loaded = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, loaded, registries);
        cooldown = Math.max(0, tag.getInt("Cooldown"));
        // Re-sort loaded stacks into their category slots; uncategorised items are dropped.
        List<ItemStack> toSort = new ArrayList<>();
        // The non-empty stacks are copied aside before items is replaced with a fresh empty list
        // for the re-sort.
        for (ItemStack stack : loaded) if (!stack.isEmpty()) toSort.add(stack.copy());
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (ItemStack stack : toSort) insertMigrated(stack);
    }

    /**
     * Works in two passes inside the stack's band. First it tops up existing equal stacks, then it
     * fills empty slots. Whatever is still left after four slots is discarded. For example, 64
     * rails going into a band whose slot 0 holds 60 equal rails, with a limit of 64: 4 go into
     * slot 0, then 60 go into slot 1.
     */
    private void insertMigrated(ItemStack input) {
        TrainInventory.SupplyCategory category = TrainInventory.supplyCategory(input);
        int start = firstSlot(category);
        if (start < 0) return;
        ItemStack remaining = input.copy();
        int end = start + SLOTS_PER_CATEGORY;
        for (int slot = start; slot < end && !remaining.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remaining)) continue;
            // Room is capped by both the item's own limit and the container's limit.
            int room = Math.min(existing.getMaxStackSize(), getMaxStackSize(remaining)) - existing.getCount();
            if (room <= 0) continue;
            int moved = Math.min(room, remaining.getCount());
            existing.grow(moved);
            remaining.shrink(moved);
        }
        for (int slot = start; slot < end && !remaining.isEmpty(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            // This pass caps a new slot only at the item's own stack limit.
            int moved = Math.min(remaining.getMaxStackSize(), remaining.getCount());
            items.set(slot, remaining.copyWithCount(moved));
            remaining.shrink(moved);
        }
    }
}
