// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity (not the game's code): the hopper item moves
// the mod calls - pull one item from the container (or dropped items) above, find a container at a position, push a stack into one.
// The stand-in has no vanilla hopper block entity; this class only holds those helpers.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class HopperBlockEntity {
    private HopperBlockEntity() {}

    /** Pulls one item from the container above the hopper, or takes dropped items lying above it. True when something moved. */
    public static boolean suckInItems(Level level, Hopper hopper) {
        BlockPos above = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0D, hopper.getLevelZ());
        Container source = getContainerAt(level, above);
        if (source != null) {
            for (int slot : slotsFor(source, Direction.DOWN)) {
                if (tryTakeInItemFromSlot(hopper, source, slot, Direction.DOWN)) return true;
            }
            return false;
        }
        if (level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN)) return false;
        AABB box = hopper.getSuckAabb().move(hopper.getLevelX() - 0.5D, hopper.getLevelY() - 0.5D, hopper.getLevelZ() - 0.5D);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            if (addItem(hopper, item)) return true;
        }
        return false;
    }

    private static boolean tryTakeInItemFromSlot(Hopper hopper, Container source, int slot, Direction face) {
        ItemStack stack = source.getItem(slot);
        if (stack.isEmpty() || !canTakeItemFromContainer(hopper, source, stack, slot, face)) return false;
        ItemStack before = stack.copy();
        ItemStack leftover = addItem(source, hopper, source.removeItem(slot, 1), null);
        if (leftover.isEmpty()) {
            source.setChanged();
            return true;
        }
        source.setItem(slot, before);
        return false;
    }

    private static boolean canTakeItemFromContainer(Container into, Container from, ItemStack stack, int slot, Direction face) {
        if (!from.canTakeItem(into, slot, stack)) return false;
        return !(from instanceof WorldlyContainer worldly) || worldly.canTakeItemThroughFace(slot, stack, face);
    }

    /** Moves a dropped item into the container; true when any of it went in. */
    public static boolean addItem(Container container, ItemEntity item) {
        ItemStack stack = item.getItem().copy();
        int before = stack.getCount();
        ItemStack leftover = addItem(null, container, stack, null);
        if (leftover.isEmpty()) {
            item.setItem(ItemStack.EMPTY);
            item.discard();
            return true;
        }
        item.setItem(leftover);
        return leftover.getCount() < before;
    }

    /** Puts as much of the stack into the destination as fits (through the given face), answering what is left. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction face) {
        for (int slot : slotsFor(destination, face)) {
            if (stack.isEmpty()) break;
            stack = tryMoveInItem(destination, stack, slot, face);
        }
        return stack;
    }

    private static int[] slotsFor(Container container, Direction face) {
        if (face != null && container instanceof WorldlyContainer worldly) return worldly.getSlotsForFace(face);
        int[] all = new int[container.getContainerSize()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    private static ItemStack tryMoveInItem(Container destination, ItemStack stack, int slot, Direction face) {
        if (!destination.canPlaceItem(slot, stack)) return stack;
        if (face != null && destination instanceof WorldlyContainer worldly && !worldly.canPlaceItemThroughFace(slot, stack, face)) return stack;
        ItemStack existing = destination.getItem(slot);
        int limit = destination.getMaxStackSize(stack);
        if (existing.isEmpty()) {
            int moved = Math.min(limit, stack.getCount());
            destination.setItem(slot, stack.copyWithCount(moved));
            stack.shrink(moved);
        } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
            int moved = Math.min(Math.min(limit, existing.getMaxStackSize()) - existing.getCount(), stack.getCount());
            if (moved <= 0) return stack;
            existing.grow(moved);
            stack.shrink(moved);
        } else {
            return stack;
        }
        destination.setChanged();
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** The container at a position: a container block entity, else a container entity (such as a chest minecart) in that block space. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container container) return container;
        List<Entity> found = level.getEntities((Entity) null, new AABB(pos), e -> e instanceof Container && e.isAlive());
        return found.isEmpty() ? null : (Container) found.get(0);
    }
}
