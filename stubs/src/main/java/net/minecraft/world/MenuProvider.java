// Stand-in for Minecraft's net.minecraft.world.MenuProvider (not the game's code): makes a server menu for a player,
// with NeoForge's writeClientSideData hook for the extra data sent to the client menu.
package net.minecraft.world;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();

    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);

    /** NeoForge extension: fills the buffer handed to the client menu's factory. */
    default void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {}
}
