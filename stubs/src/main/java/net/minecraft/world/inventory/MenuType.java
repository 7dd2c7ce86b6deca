// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (not the game's code): the factory a menu kind
// is made with, on the server (id, inventory) or on the client (id, inventory, extra-data buffer).
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory playerInventory) {
        return constructor.create(containerId, playerInventory);
    }

    /** NeoForge: makes the menu from the extra data the server wrote (the client side of openMenu). */
    public T create(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<T> factory) return factory.create(containerId, playerInventory, extraData);
        return constructor.create(containerId, playerInventory);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.MENU.getKey(this);
        return key == null ? "MenuType[unregistered]" : key.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory);
    }
}
