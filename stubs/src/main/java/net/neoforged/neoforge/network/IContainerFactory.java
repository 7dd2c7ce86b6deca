// Stand-in for NeoForge's net.neoforged.neoforge.network.IContainerFactory (not the loader's code): a menu constructor that also reads the extra data the server wrote.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inventory, RegistryFriendlyByteBuf data);

    /** Without extra data the buffer is null. */
    @Override
    default T create(int windowId, Inventory inventory) { return create(windowId, inventory, null); }
}
