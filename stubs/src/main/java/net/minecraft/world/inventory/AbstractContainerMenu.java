// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (not the game's code): a menu's slots
// and synced int data, shift-click moving (moveItemStackTo), button clicks, and broadcastChanges, which tells the
// listeners (the host's client copy) which slots and data changed since the last broadcast.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<DataRef> dataSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    private record DataRef(ContainerData data, int index) {
        int get() { return data.get(index); }
        void set(int value) { data.set(index, value); }
    }

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSlots.add(new DataRef(data, i));
            lastData.add(null);
        }
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSlotListener(ContainerListener listener) { listeners.remove(listener); }

    /** Sends every slot and data value that changed since the last call to the listeners (all data values on the first). */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : listeners) listener.slotChanged(this, i, copy.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (lastData.get(i) == null || lastData.get(i) != now) {
                lastData.set(i, now);
                for (ContainerListener listener : listeners) listener.dataChanged(this, i, now);
            }
        }
    }

    /** Client side: a synced data value arrives. */
    public void setData(int index, int value) { dataSlots.get(index).set(value); }

    /** Client side: a synced slot content arrives. */
    public void setItem(int slotIndex, int stateId, ItemStack stack) { getSlot(slotIndex).set(stack); }

    public boolean clickMenuButton(Player player, int id) { return false; }

    /** A player's click on a slot: QUICK_MOVE repeats quickMoveStack while it moves the same item; PICKUP takes, puts, merges or swaps with the cursor. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); )
                moved = quickMoveStack(player, slotId);
            return;
        }
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (!held.isEmpty() && slot.mayPickup(player)) carried = slot.remove(held.getCount());
        } else if (slot.mayPlace(carried)) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) carried = slot.safeInsert(carried);
            else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack taken = slot.remove(held.getCount()); slot.set(carried); carried = taken; }
        }
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /** The menu closes: what the cursor held goes back to the player (or is dropped). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.addItem(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Moves the stack into slots [start, end) (backwards when reverse): first onto matching stacks up to
     * each slot's limit, then into empty slots that accept it. The stack shrinks by what moved; returns
     * whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int room = slot.getMaxStackSize(target) - target.getCount();
                int amount = Math.min(room, stack.getCount());
                if (amount > 0) {
                    target.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
            if (amount <= 0) continue;
            slot.setByPlayer(stack.split(amount));
            moved = true;
        }
        return moved;
    }
}
