// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (not the game's code): the client's side of menu actions, passed straight to the local player's server counterpart (one process, no network).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Reaches the server menu's clickMenuButton when that menu is still the open one and valid. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu == null || menu.containerId != containerId || serverPlayer.isSpectator()) return;
        if (menu.stillValid(serverPlayer) && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }

    /** A slot click in the open screen: the client's menu does it at once, then the server's menu does it and broadcasts. */
    public void handleContainerClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu == null || menu.containerId != containerId || serverPlayer.isSpectator() || !menu.stillValid(serverPlayer)) return;
        menu.clicked(slotId, mouseButton, clickType, serverPlayer);
        menu.broadcastChanges();
    }

    /** The client closed its menu: the server player closes the same one. */
    public void handleContainerClose(int containerId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu != null && menu.containerId == containerId) serverPlayer.closeContainer();
    }
}
