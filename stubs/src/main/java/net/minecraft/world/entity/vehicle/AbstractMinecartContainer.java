// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.AbstractMinecartContainer (not the game's code): a
// cart holding a list of item stacks (real counts), saved under "Items", that opens its menu on right-click.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecartContainer extends AbstractMinecart implements Container, MenuProvider {
    private NonNullList<ItemStack> itemStacks = NonNullList.withSize(36, ItemStack.EMPTY);

    protected AbstractMinecartContainer(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Replaces the stacks with getContainerSize() empty ones. */
    public void clearItemStacks() {
        itemStacks = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> getItemStacks() { return itemStacks; }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : itemStacks) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < itemStacks.size() ? itemStacks.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(itemStacks, slot, amount); }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(itemStacks, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < itemStacks.size()) itemStacks.set(slot, stack);
    }

    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player player) { return isAlive() && player.distanceToSqr(this) <= 64.0; }

    @Override
    public void clearContent() { itemStacks.clear(); }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // When the menu opens, Minecraft also sends a container-open game event and angers nearby
        // piglins; this stub only asks the player to open the menu.
        player.openMenu(this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Minecraft first fills the slots from any pending loot table here, and gives spectators
        // no menu while one is pending; this stub has no loot tables.
        return createMenu(containerId, playerInventory);
    }

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory playerInventory);

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ContainerHelper.saveAllItems(tag, itemStacks, HolderLookup.Provider.BUILT_IN);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        clearItemStacks();
        ContainerHelper.loadAllItems(tag, itemStacks, HolderLookup.Provider.BUILT_IN);
    }
}
