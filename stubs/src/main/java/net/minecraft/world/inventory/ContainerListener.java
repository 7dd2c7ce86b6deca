// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerListener (not the game's code): told by
// AbstractContainerMenu.broadcastChanges which slots and data slots changed (the host copies them to the client menu).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slotIndex, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int dataSlotIndex, int value);
}
